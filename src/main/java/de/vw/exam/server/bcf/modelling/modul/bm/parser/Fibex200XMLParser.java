/*
 * Adapts FIBEX 2.0 XML objects to the generic parser interface. Nodes are ECU objects, messages
 * are frames reached from each ECU's connector ports through frame-triggering references, and
 * signals are reached through each frame's signal instances. Each lookup returns a new TreeMap
 * keyed by short name, so entries come out sorted and a repeated short name keeps only the last
 * object put.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.shared.common.bm.BMFibex200XMLParser;

import java.util.Map;
import java.util.TreeMap;

import net.asam.xml200.CONNECTORTYPE;
import net.asam.xml200.DESC;
import net.asam.xml200.ECUPORTTYPE;
import net.asam.xml200.ECUTYPE;
import net.asam.xml200.FRAMETRIGGERINGTYPE;
import net.asam.xml200.FRAMETYPE;
import net.asam.xml200.LONGNAME;
import net.asam.xml200.SIGNALINSTANCETYPE;
import net.asam.xml200.SIGNALTYPE;

/**
 * FibexParser ver 2.0
 * Reads the frames and signals of the ECUs in a Fibex 2.0 (ECUExtract) file.
 * 
 */
public class Fibex200XMLParser extends GenericXMLParser< Object, BMFibex200XMLParser >
{

    public Fibex200XMLParser( final BMFibex200XMLParser delegate )
    {
        // The delegate is handed to the superclass unchanged.
        super( delegate );
    }

    /*
     * Bus level
     */

    @Override
    public String[] getContainedBusTypes()
    {
        // Reports one bus type for every file this parser reads.
        String [] result={"FLEXRAY"};
        return result;
    }

    @Override
    public Map< String, String > getBusAttributes( )
    {

        TreeMap< String, String > attributes = new TreeMap< String, String >( );
        return attributes;
    }


    /*
     * Node level
     */
    @Override
    public String getNodeID( final Object node )
    {
        return "dummyID";
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public Map< String, String > getNodeAttributes( final Object node )
    {
        return new TreeMap< String, String >( ) ;
    }

    /*
     * Message level
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public Map< String, Object > getTxMessages( final Object node )
    {
        TreeMap< String, Object > messages = new TreeMap< String, Object >( );

        // node must be an ECUTYPE, otherwise ClassCastException. getCONNECTORS()
        // is dereferenced without a null check.
        ECUTYPE ecu = ( ECUTYPE ) node;
        for ( CONNECTORTYPE connector : ecu.getCONNECTORS( ).getCONNECTOR() )
        {
            if ( connector.getOUTPUTS( ) == null )
            {
                continue;
            }
            // Each output port's frame-triggering IDREF is cast to a triggering and its FRAMEREF
            // IDREF to a frame, so a reference to any other type throws ClassCastException.
            for ( ECUPORTTYPE output : connector.getOUTPUTS( ).getOUTPUTPORT( ) )
            {
                FRAMETRIGGERINGTYPE frametrigger = ( FRAMETRIGGERINGTYPE ) output.getFRAMETRIGGERINGREF( ).getIDREF( );
                FRAMETYPE frame = ( FRAMETYPE ) frametrigger.getFRAMEREF( ).getIDREF( );
                messages.put( frame.getSHORTNAME( ), frame );
            }
        }
        return messages;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public Map< String, Object > getRxMessages( final Object node )
    {
        TreeMap< String, Object > messages = new TreeMap< String, Object >( );

        ECUTYPE ecu = ( ECUTYPE ) node;
        // Mirrors getTxMessages but walks input ports, skipping connectors without an INPUTS
        // element.
        for ( CONNECTORTYPE connector : ecu.getCONNECTORS( ).getCONNECTOR( ) )
        {
            if ( connector.getINPUTS( ) == null )
            {
                continue;
            }
            for ( ECUPORTTYPE input : connector.getINPUTS( ).getINPUTPORT( ) )
            {
                FRAMETRIGGERINGTYPE frametrigger = ( FRAMETRIGGERINGTYPE ) input.getFRAMETRIGGERINGREF( ).getIDREF( );
                FRAMETYPE frame = ( FRAMETYPE ) frametrigger.getFRAMEREF( ).getIDREF( );
                messages.put( frame.getSHORTNAME( ), frame );
            }
        }
        return messages;
    }

    @Override
    public Map< String, String > getMessageAttributes( final String messageName, final Object messageNode )
    {

        final TreeMap< String, String > attributes = new TreeMap< String, String >( );

        // A null frame yields an empty map rather than an exception.
        if ( messageNode != null )
        {
            final FRAMETYPE frame = ( FRAMETYPE ) messageNode;
            attributes.put( "ID", frame.getSHORTNAME( ) );
            try
            {
                // Only the first LONGNAME is used; an empty list gives "" through the caught
                // IndexOutOfBoundsException.
                attributes.put( "LongName", ( ( LONGNAME ) frame.getLONGNAME( ).get( 0 ) ).getValue( ) );
            }
            catch ( IndexOutOfBoundsException e )
            {
                attributes.put( "LongName", "" );
            }        

            // The byte length and frame type are stored as strings alongside the short name under
            // "ID".
            attributes.put( "ByteLength", String.valueOf( frame.getBYTELENGTH( ) ) );
            attributes.put( "FrameType", frame.getFRAMETYPE( ) );
        }

        return attributes;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public Map< String, Object > getSignals( final String messageName, final Object messageNode )
    {
        final TreeMap< String, Object > signals = new TreeMap< String, Object >( );

        if ( messageNode != null )
        {
            final FRAMETYPE frame = ( FRAMETYPE ) messageNode;

            // A frame without SIGNAL-INSTANCES returns an empty map.
            if ( frame.getSIGNALINSTANCES( ) != null )
            {
                for ( SIGNALINSTANCETYPE signalinst : frame.getSIGNALINSTANCES( ).getSIGNALINSTANCE( ) )
                {
                    // The signal reference IDREF is cast to SIGNALTYPE, so a reference to another
                    // type throws ClassCastException.
                    SIGNALTYPE signal = ( SIGNALTYPE ) signalinst.getSIGNALREF( ).getIDREF( );
                    signals.put( signal.getSHORTNAME( ), signal );
                }
            }
        }
        return signals;
    }

    @Override
    public Map< String, String > getSignalAttributes( final String signalName, final Object signalNode )
    {
        final TreeMap< String, String > attributes = new TreeMap< String, String >( );
        final SIGNALTYPE signal = ( SIGNALTYPE ) signalNode;

        attributes.put( "ID", signal.getSHORTNAME( ) );

        try
        {
            // Only the first DESC is used; an empty list gives "".
            attributes.put( "Comment", ( ( DESC ) signal.getDESC( ).get( 0 ) ).getValue( ) );
        }
        catch( IndexOutOfBoundsException e )
        {
            attributes.put( "Comment", "" );
        }

        try
        {
            // Any exception, e.g. a NullPointerException when no default value is present, stores
            // null instead of a string; TreeMap accepts null values.
            attributes.put( "InitialValue", String.valueOf( signal.getDEFAULTVALUE( ).getValue( ) ) );
        }
        catch( Exception e )
        {
            attributes.put( "InitialValue", null );
        }

        return attributes;
    }

    @Override
    public Map< String, String> getValueDescriptionsForSignal ( final Object signalNode )
    {
        return new TreeMap< String, String >( );
    }

}
