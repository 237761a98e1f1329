/*
 * Models a server place record as Gson reads it, with coordinates kept as strings. createPlaces
 * first tries to build a full Geocode. If that fails, it falls back to a Places with parsed
 * coordinates, and then to one without coordinates. fromGeocode goes the other way, turning a
 * Geocode back into a record.
 */
package br.com.wellaren.cluberlibrary.location;

public class PlacesDevBase {

    /**
     * The constructor never sets this field, so only Gson fills it, and records built by
     * fromGeocode carry 0.
     */
    private long PlacesDevBaseID;

    private String Endereco;
    private String PlaceID;
    private int MapsApiID;

    private String CEP;
    private String Lat;
    private String Lon;
    private String CidadeNome;
    private String EstadoNome;

    public PlacesDevBase(String endereco, String placeID, int mapsApiID, String CEP, String lat, String lon, String cidadeNome, String estadoNome) {
        Endereco = endereco;
        PlaceID = placeID;
        MapsApiID = mapsApiID;
        this.CEP = CEP;
        Lat = lat;
        Lon = lon;
        CidadeNome = cidadeNome;
        EstadoNome = estadoNome;
    }

    public Geocode createGeocode(){
        // A null or non-numeric Lat or Lon makes parseDouble throw, and the exception is caught so
        // the method returns null.
        try {
            return new Geocode("","", "", CidadeNome, EstadoNome,
                    "", CEP,
                    Double.parseDouble(Lat), Double.parseDouble(Lon), Endereco, Endereco,
                    PlaceID, MapsApiID, PlacesDevBaseID);
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public Places createPlaces(){
        Geocode geocode = createGeocode();
        // Without a Geocode, the coordinates are parsed again; if that throws as well, the Places
        // has no coordinates and getLatLng returns null.
        if (geocode == null) {
            try {
                return new Places(Endereco, "", PlaceID, MapsApiID,
                        Double.parseDouble(Lat), Double.parseDouble(Lon));
            } catch (Exception e){
                e.printStackTrace();
                return new Places(Endereco, "", PlaceID, MapsApiID);
            }
        } else {
            return new Places(geocode);
        }
    }

    /**
     * Coordinates are turned into strings with String.valueOf so createGeocode can parse them
     * back.
     */
    public static PlacesDevBase fromGeocode(Geocode geocode){
       return new PlacesDevBase(
            geocode.getAddressDescription(),
            geocode.getPlaceId(),
            geocode.getMapsApiId(),
            geocode.getPostalCode(),
            String.valueOf(geocode.getLatitude()),
            String.valueOf(geocode.getLongitude()),
            geocode.getCity(),
            geocode.getState()
        );
    }
}
