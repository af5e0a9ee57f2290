/*
 * Holds a position, an error flag with its text, and address parts, each with a plain getter and
 * setter; no member checks a value or ties one field to another.
 */
package ct.tcy.location;

public class TcyLocation {
    /**
     * Doubles start at 0.0, so a location that was never set reads as latitude and longitude 0.
     */
    private double latitude;
    private double longitude;
    /**
     * false until setError is called; setting it changes no other field.
     */
    private boolean error;
    private String errorInfo;
    /**
     * Each string field stays null until its setter runs.
     */
    private String address;
    private String city;
    private String country;
    private String district;
    private String province;
    private String street;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}
