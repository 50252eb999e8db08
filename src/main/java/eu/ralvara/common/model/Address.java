package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;

public class Address implements Serializable {

	public final static String POSTAL_ADDRESS = "adress";
	public final static String LAT_LONG = "latlong";

	private static final long serialVersionUID = Constants.serialVersionUID;

	private String iso3CountryCode;
	private String city;
	private String zip;
	private String streetName;
	private String streetNumber;

	private int latitude;
	private int longitude;

	/**
	 * Coordinates are stored as integers scaled by 100000 and truncated toward zero. For example,
	 * 48.1234567 becomes 4812345.
	 */
	public Address(double lat, double lon){
		this.latitude = (int) (lat * 100000);
		this.longitude = (int) (lon * 100000);
	}

	public Address(String countryCode, String city, String zip, String streetAdress){
		this.iso3CountryCode = convertToIso3(countryCode);
		this.city = city;
		this.zip = zip;
		devideIntoNameAndNumber(streetAdress);
	}

	private void devideIntoNameAndNumber(String streetAdress){
		// Splits at every boundary between a digit and a non-digit. "Main Street 12" gives name
		// "Main Street " with its trailing space, and number "12". "Street 12b" gives three parts,
		// and the "b" is dropped.
		final String regRegex = "(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)";
		String parts[] = streetAdress.split(regRegex);
		streetName = parts[0];
		if(parts.length > 1){
			streetNumber = parts[1];
		}

	}

	public String getPostalAdress(){
		// The zip is not part of this string, and unset fields appear as the text null.
		return iso3CountryCode + "," + city + "," + streetName + "," + streetNumber;
	}



	/**
	 * returns the iso3 country code for the given iso2 code
	 * @param iso2countryCode
	 */
	private String iso2ToIso3Code(String iso2countryCode) {
		// Locale.getISO3Country throws MissingResourceException for a code that has no
		// three-letter equivalent.
		Locale loc = new Locale("", iso2countryCode);
		try {
			return loc.getISO3Country();
		} catch (MissingResourceException e) {
			return "";
		}
	}

	/**
	 * returns the iso3 code of the given country name, empty if none matches
	 * @param countryname
	 */
	private String countryNameToIso3(String countryname) {
		for (Locale loc : Locale.getAvailableLocales()) {
			// Compares exactly against country names in the default locale. "Germany" matches only
			// under an English default locale.
			if (countryname.equals(loc.getDisplayCountry())) {
				return loc.getISO3Country();
			}
		}
		return "";
	}

	/**
	 * convert the given country codes to iso3
	 * @param countryCode the input country code (can be iso2, iso3 or countryname)
	 * @return the iso3 code, empty if it cannot be determined
     */
	private String convertToIso3(String countryCode){
		// The one-letter "D" is checked before the length rules, which would otherwise map it to
		// empty.
		if(countryCode.equals("D")){
			countryCode = "DEU";
		}else if(countryCode.length() > 3) { // treated as a country name
			countryCode = countryNameToIso3(countryCode);
		} else if(countryCode.length() == 3 ) {
			//nothing to do, I'm already the correct ISO-3
		} else if(countryCode.length() == 2) {
			countryCode = iso2ToIso3Code(countryCode);
		} else {
			countryCode = ""; //default if empty or not full
		}
		return countryCode;
	}

	public String getCity() {
		return city == null ? "" : city;
	}

	/**
	 * The getters return an empty string instead of null.
	 */
	public String getZip() {
		return zip == null ? "" : zip;
	}

	public String getStreetName() {
		return streetName == null ? "" : streetName;
	}

	public String getStreetNumber() {
		return streetNumber == null ? "" : streetNumber;
	}

	public String getStreetNameAndNumber(){
		String ret = getStreetName();
		if(!ret.isEmpty()){
			ret += " ";
		}
		ret += getStreetNumber();
		return ret;
	}

	public String getIso3CountryCode() {
		return iso3CountryCode == null ? "" : iso3CountryCode;
	}

	public int getLongitude() {
		return longitude;
	}

	public int getLatitude() {
		return latitude;
	}
}
