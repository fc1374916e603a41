/*
 * Holds one bus signal as a mutable record: a numeric id fixed at construction, optional AR and PV
 * UUID strings, a name, sorted string attributes, sorted value descriptions and a list of nested
 * signals. ECUExtractMerger uses the UUIDs and name to group redundant signals. The two string
 * lookups return an empty string for keys never set, so callers can treat absent entries as ""
 * without a null check.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CommunicationBusSignal
{
    /**
     * Fixed after construction; ECUExtractMerger passes the lowest bit position of a group of
     * redundant signals here.
     */
    private final int id;
    private String arUuid;
    private String pvUuid;
    private String name;
    /**
     * TreeMap keeps attribute names sorted, and a null attribute name throws NullPointerException
     * on put.
     */
    private final Map<String, String> attributes;
    private final Map<String, String> valueDescriptions;
    private final List<CommunicationBusSignal> signals;

    public CommunicationBusSignal( final int id, final String nodeName )
    {
        this.id = id;
        name = nodeName;
        attributes = new TreeMap<String, String>( );
        valueDescriptions = new TreeMap<String, String>( );
        signals = new ArrayList< CommunicationBusSignal >( );
    }

    public int getID( )
    {
        return id;
    }

    public String getArUuid( )
    {
        return arUuid;
    }

    public void setArUuid( final String arUuid )
    {
        this.arUuid = arUuid;
    }

    public String getPvUuid( )
    {
        return pvUuid;
    }

    public void setPvUuid( final String pvUuid )
    {
        this.pvUuid = pvUuid;
    }

    public String getName( )
    {
        return name;
    }

    public void setName( final String name )
    {
        this.name = name;
    }

    /**
     * Returns "" only when the key is absent; a key explicitly stored with a null value still
     * yields null.
     */
    public String getAttributeValue( final String attributeName )
    {
        if( attributes.containsKey( attributeName ) )
        {
            return attributes.get( attributeName );
        }
        return "";
    }

    public void setAttributeValue( final String attributeName, final String attributeValue )
    {
        attributes.put( attributeName, attributeValue );
    }

    /**
     * Returns the live list, so callers that add or remove entries change this signal's children.
     */
    public List< CommunicationBusSignal > getCommunicationBusSignals( )
    {
        return signals;
    }

    public void addCommunicationBusSignal( final CommunicationBusSignal signal )
    {
        signals.add( signal );
    }

    public String getValueDescription( final String value )
    {
        if( valueDescriptions.containsKey( value ) )
        {
            return valueDescriptions.get( value );
        }
        return "";
    }

    /**
     * Returns the live map, so edits through it change this signal.
     */
    public Map< String, String > getValueDescriptions( )
    {
        return valueDescriptions;
    }

    public void setValueDescription( final String value, final String description )
    {
        valueDescriptions.put( value, description );
    }

    public int getNumberOfValueDescriptions( )
    {
        return valueDescriptions.size( );
    }
    
    public void checkDuplicateIDs( final Map<String, String> busIDs, final List< String > duplicates )
    {
    }
}
