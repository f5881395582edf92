/*
 * Holds the full-list and single-station request URLs; StationTask puts a station id in place of
 * __ID_STATION__.
 */
package com.rennevio.velibco.manager;

public class MappingManager
{
    public static final String URL_GLOBAL  = "https://api.jcdecaux.com/vls/v1/stations?contract=valence&apiKey=YOUR_JCDECAUX_API_KEY";
    public static final String URL_STATION = "https://api.jcdecaux.com/vls/v1/stations/__ID_STATION__?contract=valence&apiKey=YOUR_JCDECAUX_API_KEY";
}
