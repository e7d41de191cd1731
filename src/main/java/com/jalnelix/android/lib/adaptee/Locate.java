/*
 * Supplies the last known location as a Location, whose longitude, latitude and altitude are plain
 * strings that stay null until set.
 */
package com.jalnelix.android.lib.adaptee;

public interface Locate {
    /**
     * @return the last known location, or null when there is none
     */
    Location locate();

    /**
     * A mutable holder; its strings keep whatever format the implementation writes, with no
     * parsing or range check.
     */
    class Location {
        private String longitude;
        private String latitude;
        private String altitude;

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getAltitude() {
            return altitude;
        }

        public void setAltitude(String altitude) {
            this.altitude = altitude;
        }
    }
}
