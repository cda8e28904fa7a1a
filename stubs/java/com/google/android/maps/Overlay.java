// Stand-in for the Google Maps v1 add-on (com.google.android.maps, served by no registry): a layer
// of a MapView; the stand-in draws none.
package com.google.android.maps;

public abstract class Overlay {
}
