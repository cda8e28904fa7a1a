/*
 * Builds and looks up country records that pair a display name, a three-letter code and a numeric
 * string that is printed after a plus sign. Two static maps are filled once when the class loads:
 * one translates two-letter codes to three-letter ones, and the other translates three-letter
 * codes to that numeric string. getCountries walks the JVM's available locales and keeps those
 * whose three-letter country code has an entry in the second map. It returns them sorted and
 * de-duplicated by display name, ignoring case. getCountryFromAlpha2 goes through the first map
 * and then searches a fresh result of getCountries, so a lookup succeeds only when both maps and
 * some installed locale agree on the code.
 */
package is.move.ltbl.pipi.utils;

import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Value holding one country. No shown code changes its fields after construction. Identity and
 * ordering rest on the display name alone, ignoring case, so two instances with different codes
 * but the same name count as equal.
 */
public class Country implements Comparable<Country> {
	/**
	 * Name as rendered by Locale.getDisplayCountry in getCountries, so its language follows the
	 * JVM default locale. It must be non-null, because equals and compareTo dereference it.
	 */
	private String displayName;
	/**
	 * Upper-case code of exactly three letters when built by getCountries. getCountryFromAlpha2
	 * matches on this field.
	 */
	private String alpha3;
	/**
	 * Numeric string taken from ALPHA3_TO_ICC. It is stored without the plus sign that toString
	 * adds.
	 */
	private String icc;

	/**
	 * Stores the three values as given, with no checks. Callers outside getCountries are
	 * responsible for passing a non-null displayName.
	 */
	public Country( String displayName, String alpha3, String icc) {
		this.displayName = displayName;
		this.alpha3 = alpha3;
		this.icc = icc;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getAlpha3() {
		return alpha3;
	}

	public String getICC() {
		return icc;
	}
	
	/**
	 * Equality ignores case and both codes, consistent with compareTo. Two entries whose names
	 * differ only in letter case are therefore the same element for a TreeSet.
	 */
	@Override
	public boolean equals(Object o) {
		// Stays false for null or non-Country arguments, since instanceof is false for null.
		boolean result = false;
		
		if (o instanceof Country) {
			Country another = (Country) o;
			result = this.displayName.equalsIgnoreCase(another.displayName);
		}
		
		return result;
	}
	
	/**
	 * Case-insensitive natural order by display name. getCountries relies on this both for sorting
	 * and for dropping a second locale that yields the same name, because a zero result makes the
	 * TreeSet keep the first country added.
	 */
	@Override
	public int compareTo(Country another) {
		return this.displayName.compareToIgnoreCase(another.displayName);
	}
	
	@Override
	public String toString() {
		// With display name N and icc "44" the result is "N (+44)". The plus sign is added here
		// and is not part of the stored value.
		return this.displayName + " (+" + this.icc + ")";
	}
	
	/**
	 * Two-letter to three-letter code table; keys and values are upper-case. Some values, such as
	 * ATF, BVT, GLP, GUF, HMD, MTQ, REU and SGS, have no entry in ALPHA3_TO_ICC, so those codes
	 * never resolve to a Country.
	 */
	private static TreeMap<String, String> ALPHA2_TO_ALPHA3 = new TreeMap<String, String>();
	/**
	 * Three-letter code to the numeric string stored as icc, and getCountries drops any locale
	 * whose code is absent here. Values are not unique: "1" appears for many keys, and "44" for
	 * GBR, GGY, IMN and JEY. This map therefore cannot be inverted to find a single country from
	 * the numeric string.
	 */
	private static TreeMap<String, String> ALPHA3_TO_ICC = new TreeMap<String, String>();
	static {
	    // Filled once during class initialisation, and nothing shown writes to either map
	    // afterwards. Each pair of lines adds the two-letter mapping and, when there is one, the
	    // numeric string for the same three-letter code.
	    ALPHA2_TO_ALPHA3.put("AW", "ABW");
		ALPHA3_TO_ICC.put("ABW", "297");
		ALPHA2_TO_ALPHA3.put("AF", "AFG");
		ALPHA3_TO_ICC.put("AFG", "93");
		ALPHA2_TO_ALPHA3.put("AO", "AGO");
		ALPHA3_TO_ICC.put("AGO", "244");
		ALPHA2_TO_ALPHA3.put("AI", "AIA");
		ALPHA3_TO_ICC.put("AIA", "1");
		ALPHA2_TO_ALPHA3.put("AX", "ALA");
		ALPHA3_TO_ICC.put("ALA", "358");
		ALPHA2_TO_ALPHA3.put("AL", "ALB");
		ALPHA3_TO_ICC.put("ALB", "355");
		ALPHA2_TO_ALPHA3.put("AD", "AND");
		ALPHA3_TO_ICC.put("AND", "376");
		ALPHA2_TO_ALPHA3.put("AN", "ANT");
		ALPHA3_TO_ICC.put("ANT", "599");
		ALPHA2_TO_ALPHA3.put("AE", "ARE");
		ALPHA3_TO_ICC.put("ARE", "971");
		ALPHA2_TO_ALPHA3.put("AR", "ARG");
		ALPHA3_TO_ICC.put("ARG", "54");
		ALPHA2_TO_ALPHA3.put("AM", "ARM");
		ALPHA3_TO_ICC.put("ARM", "374");
		ALPHA2_TO_ALPHA3.put("AS", "ASM");
		ALPHA3_TO_ICC.put("ASM", "1");
		ALPHA2_TO_ALPHA3.put("AQ", "ATA");
		ALPHA3_TO_ICC.put("ATA", "672");
		// TF gets a three-letter code, but ATF gets no numeric string. getCountries therefore
		// never returns it, and getCountryFromAlpha2("TF") yields null.
		ALPHA2_TO_ALPHA3.put("TF", "ATF");
		ALPHA2_TO_ALPHA3.put("AG", "ATG");
		ALPHA3_TO_ICC.put("ATG", "1");
		ALPHA2_TO_ALPHA3.put("AU", "AUS");
		ALPHA3_TO_ICC.put("AUS", "61");
		ALPHA2_TO_ALPHA3.put("AT", "AUT");
		ALPHA3_TO_ICC.put("AUT", "43");
		ALPHA2_TO_ALPHA3.put("AZ", "AZE");
		ALPHA3_TO_ICC.put("AZE", "994");
		ALPHA2_TO_ALPHA3.put("BI", "BDI");
		ALPHA3_TO_ICC.put("BDI", "257");
		ALPHA2_TO_ALPHA3.put("BE", "BEL");
		ALPHA3_TO_ICC.put("BEL", "32");
		ALPHA2_TO_ALPHA3.put("BJ", "BEN");
		ALPHA3_TO_ICC.put("BEN", "229");
		ALPHA2_TO_ALPHA3.put("BF", "BFA");
		ALPHA3_TO_ICC.put("BFA", "226");
		ALPHA2_TO_ALPHA3.put("BD", "BGD");
		ALPHA3_TO_ICC.put("BGD", "880");
		ALPHA2_TO_ALPHA3.put("BG", "BGR");
		ALPHA3_TO_ICC.put("BGR", "359");
		ALPHA2_TO_ALPHA3.put("BH", "BHR");
		ALPHA3_TO_ICC.put("BHR", "973");
		ALPHA2_TO_ALPHA3.put("BS", "BHS");
		ALPHA3_TO_ICC.put("BHS", "1");
		ALPHA2_TO_ALPHA3.put("BA", "BIH");
		ALPHA3_TO_ICC.put("BIH", "387");
		ALPHA2_TO_ALPHA3.put("BL", "BLM");
		ALPHA3_TO_ICC.put("BLM", "590");
		ALPHA2_TO_ALPHA3.put("BY", "BLR");
		ALPHA3_TO_ICC.put("BLR", "375");
		ALPHA2_TO_ALPHA3.put("BZ", "BLZ");
		ALPHA3_TO_ICC.put("BLZ", "501");
		ALPHA2_TO_ALPHA3.put("BM", "BMU");
		ALPHA3_TO_ICC.put("BMU", "1");
		ALPHA2_TO_ALPHA3.put("BO", "BOL");
		ALPHA3_TO_ICC.put("BOL", "591");
		ALPHA2_TO_ALPHA3.put("BR", "BRA");
		ALPHA3_TO_ICC.put("BRA", "55");
		ALPHA2_TO_ALPHA3.put("BB", "BRB");
		ALPHA3_TO_ICC.put("BRB", "1");
		ALPHA2_TO_ALPHA3.put("BN", "BRN");
		ALPHA3_TO_ICC.put("BRN", "673");
		ALPHA2_TO_ALPHA3.put("BT", "BTN");
		ALPHA3_TO_ICC.put("BTN", "975");
		ALPHA2_TO_ALPHA3.put("BV", "BVT");
		ALPHA2_TO_ALPHA3.put("BW", "BWA");
		ALPHA3_TO_ICC.put("BWA", "267");
		ALPHA2_TO_ALPHA3.put("CF", "CAF");
		ALPHA3_TO_ICC.put("CAF", "236");
		ALPHA2_TO_ALPHA3.put("CA", "CAN");
		ALPHA3_TO_ICC.put("CAN", "1");
		ALPHA2_TO_ALPHA3.put("CC", "CCK");
		ALPHA3_TO_ICC.put("CCK", "61");
		ALPHA2_TO_ALPHA3.put("CH", "CHE");
		ALPHA3_TO_ICC.put("CHE", "41");
		ALPHA2_TO_ALPHA3.put("CL", "CHL");
		ALPHA3_TO_ICC.put("CHL", "56");
		ALPHA2_TO_ALPHA3.put("CN", "CHN");
		ALPHA3_TO_ICC.put("CHN", "86");
		ALPHA2_TO_ALPHA3.put("CI", "CIV");
		ALPHA3_TO_ICC.put("CIV", "225");
		ALPHA2_TO_ALPHA3.put("CM", "CMR");
		ALPHA3_TO_ICC.put("CMR", "237");
		ALPHA2_TO_ALPHA3.put("CD", "COD");
		ALPHA3_TO_ICC.put("COD", "243");
		ALPHA2_TO_ALPHA3.put("CG", "COG");
		ALPHA3_TO_ICC.put("COG", "242");
		ALPHA2_TO_ALPHA3.put("CK", "COK");
		ALPHA3_TO_ICC.put("COK", "682");
		ALPHA2_TO_ALPHA3.put("CO", "COL");
		ALPHA3_TO_ICC.put("COL", "57");
		ALPHA2_TO_ALPHA3.put("KM", "COM");
		ALPHA3_TO_ICC.put("COM", "269");
		ALPHA2_TO_ALPHA3.put("CV", "CPV");
		ALPHA3_TO_ICC.put("CPV", "238");
		ALPHA2_TO_ALPHA3.put("CR", "CRI");
		ALPHA3_TO_ICC.put("CRI", "506");
		ALPHA2_TO_ALPHA3.put("CU", "CUB");
		ALPHA3_TO_ICC.put("CUB", "53");
		ALPHA2_TO_ALPHA3.put("CX", "CXR");
		ALPHA3_TO_ICC.put("CXR", "61");
		ALPHA2_TO_ALPHA3.put("KY", "CYM");
		ALPHA3_TO_ICC.put("CYM", "1");
		ALPHA2_TO_ALPHA3.put("CY", "CYP");
		ALPHA3_TO_ICC.put("CYP", "357");
		ALPHA2_TO_ALPHA3.put("CZ", "CZE");
		ALPHA3_TO_ICC.put("CZE", "420");
		ALPHA2_TO_ALPHA3.put("DE", "DEU");
		ALPHA3_TO_ICC.put("DEU", "49");
		ALPHA2_TO_ALPHA3.put("DJ", "DJI");
		ALPHA3_TO_ICC.put("DJI", "253");
		ALPHA2_TO_ALPHA3.put("DM", "DMA");
		ALPHA3_TO_ICC.put("DMA", "1");
		ALPHA2_TO_ALPHA3.put("DK", "DNK");
		ALPHA3_TO_ICC.put("DNK", "45");
		ALPHA2_TO_ALPHA3.put("DO", "DOM");
		ALPHA3_TO_ICC.put("DOM", "1");
		ALPHA2_TO_ALPHA3.put("DZ", "DZA");
		ALPHA3_TO_ICC.put("DZA", "213");
		ALPHA2_TO_ALPHA3.put("EC", "ECU");
		ALPHA3_TO_ICC.put("ECU", "593");
		ALPHA2_TO_ALPHA3.put("EG", "EGY");
		ALPHA3_TO_ICC.put("EGY", "20");
		ALPHA2_TO_ALPHA3.put("ER", "ERI");
		ALPHA3_TO_ICC.put("ERI", "291");
		ALPHA2_TO_ALPHA3.put("EH", "ESH");
		ALPHA3_TO_ICC.put("ESH", "212");
		ALPHA2_TO_ALPHA3.put("ES", "ESP");
		ALPHA3_TO_ICC.put("ESP", "34");
		ALPHA2_TO_ALPHA3.put("EE", "EST");
		ALPHA3_TO_ICC.put("EST", "372");
		ALPHA2_TO_ALPHA3.put("ET", "ETH");
		ALPHA3_TO_ICC.put("ETH", "251");
		ALPHA2_TO_ALPHA3.put("FI", "FIN");
		ALPHA3_TO_ICC.put("FIN", "358");
		ALPHA2_TO_ALPHA3.put("FJ", "FJI");
		ALPHA3_TO_ICC.put("FJI", "679");
		ALPHA2_TO_ALPHA3.put("FK", "FLK");
		ALPHA3_TO_ICC.put("FLK", "500");
		ALPHA2_TO_ALPHA3.put("FR", "FRA");
		ALPHA3_TO_ICC.put("FRA", "33");
		ALPHA2_TO_ALPHA3.put("FO", "FRO");
		ALPHA3_TO_ICC.put("FRO", "298");
		ALPHA2_TO_ALPHA3.put("FM", "FSM");
		ALPHA3_TO_ICC.put("FSM", "691");
		ALPHA2_TO_ALPHA3.put("GA", "GAB");
		ALPHA3_TO_ICC.put("GAB", "241");
		ALPHA2_TO_ALPHA3.put("GB", "GBR");
		ALPHA3_TO_ICC.put("GBR", "44");
		ALPHA2_TO_ALPHA3.put("GE", "GEO");
		ALPHA3_TO_ICC.put("GEO", "995");
		ALPHA2_TO_ALPHA3.put("GG", "GGY");
		ALPHA3_TO_ICC.put("GGY", "44");
		ALPHA2_TO_ALPHA3.put("GH", "GHA");
		ALPHA3_TO_ICC.put("GHA", "233");
		ALPHA2_TO_ALPHA3.put("GI", "GIB");
		ALPHA3_TO_ICC.put("GIB", "350");
		ALPHA2_TO_ALPHA3.put("GN", "GIN");
		ALPHA3_TO_ICC.put("GIN", "224");
		ALPHA2_TO_ALPHA3.put("GP", "GLP");
		ALPHA2_TO_ALPHA3.put("GM", "GMB");
		ALPHA3_TO_ICC.put("GMB", "220");
		ALPHA2_TO_ALPHA3.put("GW", "GNB");
		ALPHA3_TO_ICC.put("GNB", "245");
		ALPHA2_TO_ALPHA3.put("GQ", "GNQ");
		ALPHA3_TO_ICC.put("GNQ", "240");
		ALPHA2_TO_ALPHA3.put("GR", "GRC");
		ALPHA3_TO_ICC.put("GRC", "30");
		ALPHA2_TO_ALPHA3.put("GD", "GRD");
		ALPHA3_TO_ICC.put("GRD", "1");
		ALPHA2_TO_ALPHA3.put("GL", "GRL");
		ALPHA3_TO_ICC.put("GRL", "299");
		ALPHA2_TO_ALPHA3.put("GT", "GTM");
		ALPHA3_TO_ICC.put("GTM", "502");
		ALPHA2_TO_ALPHA3.put("GF", "GUF");
		ALPHA2_TO_ALPHA3.put("GU", "GUM");
		ALPHA3_TO_ICC.put("GUM", "1");
		ALPHA2_TO_ALPHA3.put("GY", "GUY");
		ALPHA3_TO_ICC.put("GUY", "592");
		ALPHA2_TO_ALPHA3.put("HK", "HKG");
		ALPHA3_TO_ICC.put("HKG", "852");
		ALPHA2_TO_ALPHA3.put("HM", "HMD");
		ALPHA2_TO_ALPHA3.put("HN", "HND");
		ALPHA3_TO_ICC.put("HND", "504");
		ALPHA2_TO_ALPHA3.put("HR", "HRV");
		ALPHA3_TO_ICC.put("HRV", "385");
		ALPHA2_TO_ALPHA3.put("HT", "HTI");
		ALPHA3_TO_ICC.put("HTI", "509");
		ALPHA2_TO_ALPHA3.put("HU", "HUN");
		ALPHA3_TO_ICC.put("HUN", "36");
		ALPHA2_TO_ALPHA3.put("ID", "IDN");
		ALPHA3_TO_ICC.put("IDN", "62");
		ALPHA2_TO_ALPHA3.put("IM", "IMN");
		ALPHA3_TO_ICC.put("IMN", "44");
		ALPHA2_TO_ALPHA3.put("IN", "IND");
		ALPHA3_TO_ICC.put("IND", "91");
		ALPHA2_TO_ALPHA3.put("IO", "IOT");
		ALPHA3_TO_ICC.put("IOT", "246");
		ALPHA2_TO_ALPHA3.put("IE", "IRL");
		ALPHA3_TO_ICC.put("IRL", "353");
		ALPHA2_TO_ALPHA3.put("IR", "IRN");
		ALPHA3_TO_ICC.put("IRN", "98");
		ALPHA2_TO_ALPHA3.put("IQ", "IRQ");
		ALPHA3_TO_ICC.put("IRQ", "964");
		ALPHA2_TO_ALPHA3.put("IS", "ISL");
		ALPHA3_TO_ICC.put("ISL", "354");
		ALPHA2_TO_ALPHA3.put("IL", "ISR");
		ALPHA3_TO_ICC.put("ISR", "972");
		ALPHA2_TO_ALPHA3.put("IT", "ITA");
		ALPHA3_TO_ICC.put("ITA", "39");
		ALPHA2_TO_ALPHA3.put("JM", "JAM");
		ALPHA3_TO_ICC.put("JAM", "1");
		ALPHA2_TO_ALPHA3.put("JE", "JEY");
		ALPHA3_TO_ICC.put("JEY", "44");
		ALPHA2_TO_ALPHA3.put("JO", "JOR");
		ALPHA3_TO_ICC.put("JOR", "962");
		ALPHA2_TO_ALPHA3.put("JP", "JPN");
		ALPHA3_TO_ICC.put("JPN", "81");
		ALPHA2_TO_ALPHA3.put("KZ", "KAZ");
		ALPHA3_TO_ICC.put("KAZ", "7");
		ALPHA2_TO_ALPHA3.put("KE", "KEN");
		ALPHA3_TO_ICC.put("KEN", "254");
		ALPHA2_TO_ALPHA3.put("KG", "KGZ");
		ALPHA3_TO_ICC.put("KGZ", "996");
		ALPHA2_TO_ALPHA3.put("KH", "KHM");
		ALPHA3_TO_ICC.put("KHM", "855");
		ALPHA2_TO_ALPHA3.put("KI", "KIR");
		ALPHA3_TO_ICC.put("KIR", "686");
		ALPHA2_TO_ALPHA3.put("KN", "KNA");
		ALPHA3_TO_ICC.put("KNA", "1");
		ALPHA2_TO_ALPHA3.put("KR", "KOR");
		ALPHA3_TO_ICC.put("KOR", "82");
		ALPHA2_TO_ALPHA3.put("KW", "KWT");
		ALPHA3_TO_ICC.put("KWT", "965");
		ALPHA2_TO_ALPHA3.put("LA", "LAO");
		ALPHA3_TO_ICC.put("LAO", "856");
		ALPHA2_TO_ALPHA3.put("LB", "LBN");
		ALPHA3_TO_ICC.put("LBN", "961");
		ALPHA2_TO_ALPHA3.put("LR", "LBR");
		ALPHA3_TO_ICC.put("LBR", "231");
		ALPHA2_TO_ALPHA3.put("LY", "LBY");
		ALPHA3_TO_ICC.put("LBY", "218");
		ALPHA2_TO_ALPHA3.put("LC", "LCA");
		ALPHA3_TO_ICC.put("LCA", "1");
		ALPHA2_TO_ALPHA3.put("LI", "LIE");
		ALPHA3_TO_ICC.put("LIE", "423");
		ALPHA2_TO_ALPHA3.put("LK", "LKA");
		ALPHA3_TO_ICC.put("LKA", "94");
		ALPHA2_TO_ALPHA3.put("LS", "LSO");
		ALPHA3_TO_ICC.put("LSO", "266");
		ALPHA2_TO_ALPHA3.put("LT", "LTU");
		ALPHA3_TO_ICC.put("LTU", "370");
		ALPHA2_TO_ALPHA3.put("LU", "LUX");
		ALPHA3_TO_ICC.put("LUX", "352");
		ALPHA2_TO_ALPHA3.put("LV", "LVA");
		ALPHA3_TO_ICC.put("LVA", "371");
		ALPHA2_TO_ALPHA3.put("MO", "MAC");
		ALPHA3_TO_ICC.put("MAC", "853");
		ALPHA2_TO_ALPHA3.put("MF", "MAF");
		ALPHA3_TO_ICC.put("MAF", "590");
		ALPHA2_TO_ALPHA3.put("MA", "MAR");
		ALPHA3_TO_ICC.put("MAR", "212");
		ALPHA2_TO_ALPHA3.put("MC", "MCO");
		ALPHA3_TO_ICC.put("MCO", "377");
		ALPHA2_TO_ALPHA3.put("MD", "MDA");
		ALPHA3_TO_ICC.put("MDA", "373");
		ALPHA2_TO_ALPHA3.put("MG", "MDG");
		ALPHA3_TO_ICC.put("MDG", "261");
		ALPHA2_TO_ALPHA3.put("MV", "MDV");
		ALPHA3_TO_ICC.put("MDV", "960");
		ALPHA2_TO_ALPHA3.put("MX", "MEX");
		ALPHA3_TO_ICC.put("MEX", "52");
		ALPHA2_TO_ALPHA3.put("MH", "MHL");
		ALPHA3_TO_ICC.put("MHL", "692");
		ALPHA2_TO_ALPHA3.put("MK", "MKD");
		ALPHA3_TO_ICC.put("MKD", "389");
		ALPHA2_TO_ALPHA3.put("ML", "MLI");
		ALPHA3_TO_ICC.put("MLI", "223");
		ALPHA2_TO_ALPHA3.put("MT", "MLT");
		ALPHA3_TO_ICC.put("MLT", "356");
		ALPHA2_TO_ALPHA3.put("MM", "MMR");
		ALPHA3_TO_ICC.put("MMR", "95");
		ALPHA2_TO_ALPHA3.put("ME", "MNE");
		ALPHA3_TO_ICC.put("MNE", "382");
		ALPHA2_TO_ALPHA3.put("MN", "MNG");
		ALPHA3_TO_ICC.put("MNG", "976");
		ALPHA2_TO_ALPHA3.put("MP", "MNP");
		ALPHA3_TO_ICC.put("MNP", "1");
		ALPHA2_TO_ALPHA3.put("MZ", "MOZ");
		ALPHA3_TO_ICC.put("MOZ", "258");
		ALPHA2_TO_ALPHA3.put("MR", "MRT");
		ALPHA3_TO_ICC.put("MRT", "222");
		ALPHA2_TO_ALPHA3.put("MS", "MSR");
		ALPHA3_TO_ICC.put("MSR", "1");
		ALPHA2_TO_ALPHA3.put("MQ", "MTQ");
		ALPHA2_TO_ALPHA3.put("MU", "MUS");
		ALPHA3_TO_ICC.put("MUS", "230");
		ALPHA2_TO_ALPHA3.put("MW", "MWI");
		ALPHA3_TO_ICC.put("MWI", "265");
		ALPHA2_TO_ALPHA3.put("MY", "MYS");
		ALPHA3_TO_ICC.put("MYS", "60");
		ALPHA2_TO_ALPHA3.put("YT", "MYT");
		ALPHA3_TO_ICC.put("MYT", "262");
		ALPHA2_TO_ALPHA3.put("NA", "NAM");
		ALPHA3_TO_ICC.put("NAM", "264");
		ALPHA2_TO_ALPHA3.put("NC", "NCL");
		ALPHA3_TO_ICC.put("NCL", "687");
		ALPHA2_TO_ALPHA3.put("NE", "NER");
		ALPHA3_TO_ICC.put("NER", "227");
		ALPHA2_TO_ALPHA3.put("NF", "NFK");
		ALPHA3_TO_ICC.put("NFK", "672");
		ALPHA2_TO_ALPHA3.put("NG", "NGA");
		ALPHA3_TO_ICC.put("NGA", "234");
		ALPHA2_TO_ALPHA3.put("NI", "NIC");
		ALPHA3_TO_ICC.put("NIC", "505");
		ALPHA2_TO_ALPHA3.put("NU", "NIU");
		ALPHA3_TO_ICC.put("NIU", "683");
		ALPHA2_TO_ALPHA3.put("NL", "NLD");
		ALPHA3_TO_ICC.put("NLD", "31");
		ALPHA2_TO_ALPHA3.put("NO", "NOR");
		ALPHA3_TO_ICC.put("NOR", "47");
		ALPHA2_TO_ALPHA3.put("NP", "NPL");
		ALPHA3_TO_ICC.put("NPL", "977");
		ALPHA2_TO_ALPHA3.put("NR", "NRU");
		ALPHA3_TO_ICC.put("NRU", "674");
		ALPHA2_TO_ALPHA3.put("NZ", "NZL");
		ALPHA3_TO_ICC.put("NZL", "64");
		ALPHA2_TO_ALPHA3.put("OM", "OMN");
		ALPHA3_TO_ICC.put("OMN", "968");
		ALPHA2_TO_ALPHA3.put("PK", "PAK");
		ALPHA3_TO_ICC.put("PAK", "92");
		ALPHA2_TO_ALPHA3.put("PA", "PAN");
		ALPHA3_TO_ICC.put("PAN", "507");
		ALPHA2_TO_ALPHA3.put("PN", "PCN");
		ALPHA3_TO_ICC.put("PCN", "64");
		ALPHA2_TO_ALPHA3.put("PE", "PER");
		ALPHA3_TO_ICC.put("PER", "51");
		ALPHA2_TO_ALPHA3.put("PH", "PHL");
		ALPHA3_TO_ICC.put("PHL", "63");
		ALPHA2_TO_ALPHA3.put("PW", "PLW");
		ALPHA3_TO_ICC.put("PLW", "680");
		ALPHA2_TO_ALPHA3.put("PG", "PNG");
		ALPHA3_TO_ICC.put("PNG", "675");
		ALPHA2_TO_ALPHA3.put("PL", "POL");
		ALPHA3_TO_ICC.put("POL", "48");
		ALPHA2_TO_ALPHA3.put("PR", "PRI");
		ALPHA3_TO_ICC.put("PRI", "1");
		ALPHA2_TO_ALPHA3.put("KP", "PRK");
		ALPHA3_TO_ICC.put("PRK", "850");
		ALPHA2_TO_ALPHA3.put("PT", "PRT");
		ALPHA3_TO_ICC.put("PRT", "351");
		ALPHA2_TO_ALPHA3.put("PY", "PRY");
		ALPHA3_TO_ICC.put("PRY", "595");
		ALPHA2_TO_ALPHA3.put("PS", "PSE");
		ALPHA3_TO_ICC.put("PSE", "970");
		ALPHA2_TO_ALPHA3.put("PF", "PYF");
		ALPHA3_TO_ICC.put("PYF", "689");
		ALPHA2_TO_ALPHA3.put("QA", "QAT");
		ALPHA3_TO_ICC.put("QAT", "974");
		ALPHA2_TO_ALPHA3.put("RE", "REU");
		ALPHA2_TO_ALPHA3.put("RO", "ROU");
		ALPHA3_TO_ICC.put("ROU", "40");
		ALPHA2_TO_ALPHA3.put("RU", "RUS");
		ALPHA3_TO_ICC.put("RUS", "7");
		ALPHA2_TO_ALPHA3.put("RW", "RWA");
		ALPHA3_TO_ICC.put("RWA", "250");
		ALPHA2_TO_ALPHA3.put("SA", "SAU");
		ALPHA3_TO_ICC.put("SAU", "966");
		ALPHA2_TO_ALPHA3.put("SD", "SDN");
		ALPHA3_TO_ICC.put("SDN", "249");
		ALPHA2_TO_ALPHA3.put("SN", "SEN");
		ALPHA3_TO_ICC.put("SEN", "221");
		ALPHA2_TO_ALPHA3.put("SG", "SGP");
		ALPHA3_TO_ICC.put("SGP", "65");
		ALPHA2_TO_ALPHA3.put("GS", "SGS");
		ALPHA2_TO_ALPHA3.put("SH", "SHN");
		ALPHA3_TO_ICC.put("SHN", "290");
		ALPHA2_TO_ALPHA3.put("SJ", "SJM");
		ALPHA3_TO_ICC.put("SJM", "47");
		ALPHA2_TO_ALPHA3.put("SB", "SLB");
		ALPHA3_TO_ICC.put("SLB", "677");
		ALPHA2_TO_ALPHA3.put("SL", "SLE");
		ALPHA3_TO_ICC.put("SLE", "232");
		ALPHA2_TO_ALPHA3.put("SV", "SLV");
		ALPHA3_TO_ICC.put("SLV", "503");
		ALPHA2_TO_ALPHA3.put("SM", "SMR");
		ALPHA3_TO_ICC.put("SMR", "378");
		ALPHA2_TO_ALPHA3.put("SO", "SOM");
		ALPHA3_TO_ICC.put("SOM", "252");
		ALPHA2_TO_ALPHA3.put("PM", "SPM");
		ALPHA3_TO_ICC.put("SPM", "508");
		ALPHA2_TO_ALPHA3.put("RS", "SRB");
		ALPHA3_TO_ICC.put("SRB", "381");
		ALPHA2_TO_ALPHA3.put("ST", "STP");
		ALPHA3_TO_ICC.put("STP", "239");
		ALPHA2_TO_ALPHA3.put("SR", "SUR");
		ALPHA3_TO_ICC.put("SUR", "597");
		ALPHA2_TO_ALPHA3.put("SK", "SVK");
		ALPHA3_TO_ICC.put("SVK", "421");
		ALPHA2_TO_ALPHA3.put("SI", "SVN");
		ALPHA3_TO_ICC.put("SVN", "386");
		ALPHA2_TO_ALPHA3.put("SE", "SWE");
		ALPHA3_TO_ICC.put("SWE", "46");
		ALPHA2_TO_ALPHA3.put("SZ", "SWZ");
		ALPHA3_TO_ICC.put("SWZ", "268");
		ALPHA2_TO_ALPHA3.put("SC", "SYC");
		ALPHA3_TO_ICC.put("SYC", "248");
		ALPHA2_TO_ALPHA3.put("SY", "SYR");
		ALPHA3_TO_ICC.put("SYR", "963");
		ALPHA2_TO_ALPHA3.put("TC", "TCA");
		ALPHA3_TO_ICC.put("TCA", "1");
		ALPHA2_TO_ALPHA3.put("TD", "TCD");
		ALPHA3_TO_ICC.put("TCD", "235");
		ALPHA2_TO_ALPHA3.put("TG", "TGO");
		ALPHA3_TO_ICC.put("TGO", "228");
		ALPHA2_TO_ALPHA3.put("TH", "THA");
		ALPHA3_TO_ICC.put("THA", "66");
		ALPHA2_TO_ALPHA3.put("TJ", "TJK");
		ALPHA3_TO_ICC.put("TJK", "992");
		ALPHA2_TO_ALPHA3.put("TK", "TKL");
		ALPHA3_TO_ICC.put("TKL", "690");
		ALPHA2_TO_ALPHA3.put("TM", "TKM");
		ALPHA3_TO_ICC.put("TKM", "993");
		ALPHA2_TO_ALPHA3.put("TL", "TLS");
		ALPHA3_TO_ICC.put("TLS", "670");
		ALPHA2_TO_ALPHA3.put("TO", "TON");
		ALPHA3_TO_ICC.put("TON", "676");
		ALPHA2_TO_ALPHA3.put("TT", "TTO");
		ALPHA3_TO_ICC.put("TTO", "1");
		ALPHA2_TO_ALPHA3.put("TN", "TUN");
		ALPHA3_TO_ICC.put("TUN", "216");
		ALPHA2_TO_ALPHA3.put("TR", "TUR");
		ALPHA3_TO_ICC.put("TUR", "90");
		ALPHA2_TO_ALPHA3.put("TV", "TUV");
		ALPHA3_TO_ICC.put("TUV", "688");
		ALPHA2_TO_ALPHA3.put("TW", "TWN");
		ALPHA3_TO_ICC.put("TWN", "886");
		ALPHA2_TO_ALPHA3.put("TZ", "TZA");
		ALPHA3_TO_ICC.put("TZA", "255");
		ALPHA2_TO_ALPHA3.put("UG", "UGA");
		ALPHA3_TO_ICC.put("UGA", "256");
		ALPHA2_TO_ALPHA3.put("UA", "UKR");
		ALPHA3_TO_ICC.put("UKR", "380");
		ALPHA2_TO_ALPHA3.put("UY", "URY");
		ALPHA3_TO_ICC.put("URY", "598");
		ALPHA2_TO_ALPHA3.put("US", "USA");
		ALPHA3_TO_ICC.put("USA", "1");
		ALPHA2_TO_ALPHA3.put("UZ", "UZB");
		ALPHA3_TO_ICC.put("UZB", "998");
		ALPHA2_TO_ALPHA3.put("VA", "VAT");
		ALPHA3_TO_ICC.put("VAT", "39");
		ALPHA2_TO_ALPHA3.put("VC", "VCT");
		ALPHA3_TO_ICC.put("VCT", "1");
		ALPHA2_TO_ALPHA3.put("VE", "VEN");
		ALPHA3_TO_ICC.put("VEN", "58");
		ALPHA2_TO_ALPHA3.put("VG", "VGB");
		ALPHA3_TO_ICC.put("VGB", "1");
		ALPHA2_TO_ALPHA3.put("VI", "VIR");
		ALPHA3_TO_ICC.put("VIR", "1");
		ALPHA2_TO_ALPHA3.put("VN", "VNM");
		ALPHA3_TO_ICC.put("VNM", "84");
		ALPHA2_TO_ALPHA3.put("VU", "VUT");
		ALPHA3_TO_ICC.put("VUT", "678");
		ALPHA2_TO_ALPHA3.put("WF", "WLF");
		ALPHA3_TO_ICC.put("WLF", "681");
		ALPHA2_TO_ALPHA3.put("WS", "WSM");
		ALPHA3_TO_ICC.put("WSM", "685");
		ALPHA2_TO_ALPHA3.put("YE", "YEM");
		ALPHA3_TO_ICC.put("YEM", "967");
		ALPHA2_TO_ALPHA3.put("ZA", "ZAF");
		ALPHA3_TO_ICC.put("ZAF", "27");
		ALPHA2_TO_ALPHA3.put("ZM", "ZMB");
		ALPHA3_TO_ICC.put("ZMB", "260");
		ALPHA2_TO_ALPHA3.put("ZW", "ZWE");
		ALPHA3_TO_ICC.put("ZWE", "263");
	}
	
	/**
	 * Produces a new sorted array on every call by scanning all installed locales. The cost grows
	 * with the number of locales, and getCountryFromAlpha2 pays it on each lookup.
	 */
	public static Country[] getCountries()  {
		// The TreeSet sorts by compareTo and rejects a country whose name matches one already
		// present, ignoring case. Several available locales can name the same country (one per
		// language), and this collapses them into one entry.
		final TreeSet<Country> countries = new TreeSet<Country>();
		
		final Locale[] locales = Locale.getAvailableLocales();
		
		for (Locale locale: locales) {
			// Uses the default locale as the display language. The same JVM can therefore return
			// different names, and a different sort order, when the default locale changes.
			final String name = locale.getDisplayCountry();

			if (name.trim().length() == 0) {
				// Locales without a country name are skipped
				continue;
			}

			// Upper-cased so it can match the upper-case keys of ALPHA3_TO_ICC exactly.
			final String alpha3 = locale.getISO3Country().toUpperCase();

			// Only codes of exactly three characters can be keys in ALPHA3_TO_ICC, so any other
			// length is skipped before the lookup.
			if (alpha3.length() != 3) {
				continue;
			}
			
			// Exact, case-sensitive key lookup. A code missing from the table, such as ATF, drops
			// this locale.
			final String icc = Country.ALPHA3_TO_ICC.get(alpha3);
			if (icc == null) {
				continue;
			}
			
			// Example: a locale whose country code is DEU gets icc "49" from the table. The result
			// is a Country holding its display name, "DEU" and "49".
			final Country country = new Country(name, alpha3, icc);
			
			// add returns false and leaves the set unchanged when a country with the same name,
			// ignoring case, is already present. The first locale scanned with that name is the
			// one kept.
			countries.add(country);
		}
			
		// The array follows the TreeSet's ascending, case-insensitive name order. An empty set
		// yields a zero-length array, not null.
		return countries.toArray(new Country[0]);
	}
	
	/**
	 * Returns the country for a two-letter code given in any letter case, or null. A null argument
	 * throws NullPointerException at the upper-casing step.
	 */
	public static Country getCountryFromAlpha2(String alpha2) {
		// Upper-cased in the root locale because the map keys are upper-case ASCII. An unknown code
		// falls through to null here, before any locale scanning.
		final String alpha3 = ALPHA2_TO_ALPHA3.get(alpha2.toUpperCase(Locale.ROOT));
		if (alpha3 == null) {
			return null;
		}
		
		// Linear search over a newly built list, matching on the three-letter code rather than the
		// name. For example, "gb" becomes "GB", maps to "GBR", and returns the country whose
		// alpha3 is GBR.
		for (Country country : getCountries()) {
			if (alpha3.equals(country.getAlpha3())) {
				return country;
			}
		}
		
		// Reached when no available locale carries this country, or its three-letter code has no
		// numeric string. For example, "RE" maps to REU, which getCountries never emits.
		return null;
	}
}
