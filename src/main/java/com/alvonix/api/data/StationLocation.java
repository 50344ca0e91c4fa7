/*
 * Holds one charging site as a map cluster item, with address and location fields and two lists of
 * ChargingStation objects reached through plain getters and setters. Only the Stations list feeds
 * the derived behaviour. isHidden reports the site hidden only when every station in that list is
 * hidden. getStationHue turns getPinStatus's scan of each receptacle's status into a marker hue.
 * getPosition, getTitle and getSnippet give the clustering library the coordinates, Title and
 * Address.
 */
package com.alvonix.api.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.alvonix.opconnect.BrandedApplication;
import com.alvonix.opconnect.OpConnectApplication;

import java.util.ArrayList;
import java.util.List;

public class StationLocation implements ClusterItem
{
    /**
     * Codes returned by getPinStatus; getStationHue maps each one to a hue.
     */
    public static final int GREEN_PIN = 1;
    public static final int PURPLE_PIN = 2;
    public static final int RED_PIN = 3;

    public String Address = null;
    /**
     * Only this list is read by isHidden and getPinStatus; ChargingStations below is only stored,
     * returned and printed.
     */
    public List<ChargingStation> Stations = new ArrayList<ChargingStation>();
    public List<ChargingStation> ChargingStations = new ArrayList<ChargingStation>();
    public int ID = 0;
    public String Title = null;
    public String URI = null;
    public Double Latitude = null;
    public Double Longitude = null;
    public String City = null;
    public String Description = null;
    public String State = null;
    public String Zip = null;
    public boolean BetterPlace = false;
    public boolean PrivateAccess = false;
    public Integer FlatRate = 0;
    public boolean Reservable = false;
    public Integer ReservationCount = 0;
    public Integer TotalLevelOnePorts = 0;
    public Integer TotalLevelThreePorts = 0;
    public Integer TotalLevelTwoPorts = 0;

    /**
     * Marked volatile so a write from one thread is seen by reads on another thread.
     */
    public volatile boolean showingInfoWindow = false;

    /**
     * Returns false at the first station that is not hidden, so an empty Stations list gives true
     * and a site with no stations counts as hidden.
     */
    public boolean isHidden() {
        for(ChargingStation chargingStation : Stations) {
            if(! chargingStation.isHidden()) {
                return false; // at least one is not hidden.
            }
        }

        return true;
    }  // isHidden

    /**
     * Maps the pin status to a hue in degrees on the colour wheel: 120 is green, 270 purple and 0
     * red, with 210 (blue) taking the place of green for two application types.
     */
    public float getStationHue() {
        float hue = 0.0f;

        // A new BrandedApplication is built on each call from the application type held statically
        // in OpConnectApplication.
        BrandedApplication brand = new BrandedApplication(OpConnectApplication.applicationType);

        switch(getPinStatus()) {
            case GREEN_PIN:
                // these brands show available stations in blue instead of green
                if(brand.isApplication(68) || brand.isApplication(117)) {
                    hue = 210.0f;
                } else {
                    hue = 120.0f;
                }
                break;
            case PURPLE_PIN: hue = 270.0f; break;
            case RED_PIN: hue = 0.0f; break;
        }

        // hue keeps its starting value of 0.0f (red) for any code not listed, but getPinStatus
        // only returns the three pin codes.
        return hue;
    }  // getStationHue

    /**
     * Looks at every receptacle of every station: a status of 0 clears allInUse and any other
     * value clears allAvailable. For example, statuses 0 and 0 give GREEN_PIN, 2 and 5 give
     * RED_PIN, and 0 and 5 give PURPLE_PIN.
     */
    protected int getPinStatus() {
        boolean   allAvailable = true;
        boolean   allInUse     = true;

        for (ChargingStation chargingStation : Stations) {
            int size = chargingStation.getReceptaclesCount();
            for(int i = 0; i < size; ++i) {
                int status = chargingStation.getStatus(i);

                if (status == 0) {
                    allInUse = false;
                } else {
                    allAvailable = false;
                }
            }
        }

        int pinStatus = 0;

        // allAvailable is tested first, so when there are no stations or no receptacles both flags
        // stay true and the result is GREEN_PIN.
        if( allAvailable ) {
            pinStatus = GREEN_PIN;
        } else if( allInUse ) {
            pinStatus = RED_PIN;
        } else {
            pinStatus = PURPLE_PIN;
        }
        
        return pinStatus;
    } // getPinStatus

    /**
     * Gives each field the value its initializer already set, so a new instance has empty lists,
     * zero counts, false flags and null text.
     */
    public StationLocation()
    {
        Address = null;
        Stations.clear();
        ChargingStations.clear();
        ID = 0;
        Title    = null;
        URI      = null;
        Latitude = null;
        Longitude = null;
        City = null;
        Description = null;
        State = null;
        Zip = null;
        BetterPlace = false;
        PrivateAccess = false;
        FlatRate = 0;
        Reservable = false;
        ReservationCount = 0;
        TotalLevelOnePorts = 0;
        TotalLevelThreePorts = 0;
        TotalLevelTwoPorts = 0;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public boolean isBetterPlace() {
        return BetterPlace;
    }

    public void setBetterPlace(boolean betterPlace) {
        this.BetterPlace = betterPlace;
    }

    public List<ChargingStation> getChargingStations() {
        return ChargingStations;
    }

    /**
     * Keeps the caller's list object itself.
     */
    public void setChargingStations(List<ChargingStation> chargingStations) {
        this.ChargingStations= chargingStations;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        this.City = city;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public Integer getFlatRate() {
        return FlatRate;
    }

    public void setFlatRate(Integer flatRate) {
        this.FlatRate = flatRate;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public Double getLatitude() {
        return Latitude;
    }

    public void setLatitude(Double latitude) {
        this.Latitude = latitude;
    }

    public Double getLongitude() {
        return Longitude;
    }

    public void setLongitude(Double longitude) {
        this.Longitude = longitude;
    }

    public boolean isPrivateAccess() {
        return PrivateAccess;
    }

    public void setPrivateAccess(boolean privateAccess) {
        this.PrivateAccess = privateAccess;
    }

    public boolean isReservable() {
        return Reservable;
    }

    public void setReservable(boolean reservable) {
        this.Reservable = reservable;
    }

    public Integer getReservationCount() {
        return ReservationCount;
    }

    public void setReservationCount(Integer reservationCount) {
        this.ReservationCount = reservationCount;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        this.State = state;
    }

    public List<ChargingStation> getStations() {
        return Stations;
    }

    /**
     * Stores the caller's list object itself, so later changes to that list show up in isHidden
     * and in the pin colour.
     */
    public void setStations(List<ChargingStation> stations)
    {
        this.Stations = stations;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(Latitude, Longitude);
    }

    @Override
    public String getTitle() {
            return Title;
    }

    @Override
    public String getSnippet() {
            return Address;
    }

    public void setTitle(String title) {
            this.Title = title;
    }

    public Integer getTotalLevelOnePorts() {
        return TotalLevelOnePorts;
    }

    public void setTotalLevelOnePorts(Integer totalLevelOnePorts) {
        this.TotalLevelOnePorts = totalLevelOnePorts;
    }

    public Integer getTotalLevelThreePorts() {
        return TotalLevelThreePorts;
    }

    public void setTotalLevelThreePorts(Integer totalLevelThreePorts) {
        this.TotalLevelThreePorts = totalLevelThreePorts;
    }

    public Integer getTotalLevelTwoPorts() {
        return TotalLevelTwoPorts;
    }

    public void setTotalLevelTwoPorts(Integer totalLevelTwoPorts) {
        this.TotalLevelTwoPorts = totalLevelTwoPorts;
    }

    public String getURI() {
        return URI;
    }

    public void setURI(String URI) {
        this.URI = URI;
    }

    public String getZip() {
        return Zip;
    }

    public void setZip(String zip) {
        this.Zip = zip;
    }

    @Override
    public String toString() {
        // Prints both station lists through their own toString, so the output grows with the
        // number of stations.
        return "StationLocation{" +
                "Address='" + Address + '\'' +
                ", ID=" + ID +
                ", Title='" + Title + '\'' +
                ", URI='" + URI + '\'' +
                ", Latitude=" + Latitude +
                ", Longitude=" + Longitude +
                ", City='" + City + '\'' +
                ", Description='" + Description + '\'' +
                ", State='" + State + '\'' +
                ", Zip='" + Zip + '\'' +
                ", Stations=" + Stations +
                ", ChargingStations=" + ChargingStations +
                ", BetterPlace=" + BetterPlace +
                ", PrivateAccess=" + PrivateAccess +
                ", FlatRate=" + FlatRate +
                ", Reservable=" + Reservable +
                ", ReservationCount=" + ReservationCount +
                ", TotalLevelOnePorts=" + TotalLevelOnePorts +
                ", TotalLevelThreePorts=" + TotalLevelThreePorts +
                ", TotalLevelTwoPorts=" + TotalLevelTwoPorts +
                '}';
    }
}
