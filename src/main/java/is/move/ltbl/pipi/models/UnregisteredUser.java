/*
 * Stands for a user without a profile: its name is a fixed localized label, and contacts never
 * replace it.
 */
package is.move.ltbl.pipi.models;

import is.move.ltbl.pipi.App;
import is.move.ltbl.pipi.R;

public class UnregisteredUser extends User {

    @Override
    public String getName() {
        return App.getContext().getString(R.string.unregistereduser);
    }

    @Override
    public String getDisplayName(Contacts contacts) {
        return getName();
    }

}
