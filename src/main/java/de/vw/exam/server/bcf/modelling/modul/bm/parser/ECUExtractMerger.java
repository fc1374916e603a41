/*
 * Combines buses that share a bus type and name, working down one level at a time. Buses are
 * grouped by type and name, nodes by name, messages by PV UUID, else AR UUID, else ID, and signals
 * by PV UUID, else AR UUID, else name. A group of one element is passed through as the same
 * instance. Larger groups are rebuilt from their first element after checking that key fields
 * agree, and ImportNotPossibleException is thrown when they do not. After messages are merged,
 * messages sharing a name are reduced to one per name. Groups are walked in HashMap order, so
 * output order does not follow input order.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Merges the buses within one project if there are equally named buses in
 * different ECU Extracts.
 * 
 */
public class ECUExtractMerger
{

    /**
     * Joins a key prefix to its value, so a bus of type X named Y gets the key "X&Y".
     */
    private static final String SEP = "&";

    /**
     * The prefixes keep keys from different sources apart, so a PV UUID never collides with an
     * equal AR UUID or ID string; ID is also the attribute name read and written on merged
     * signals.
     */
    private static final String PV = "PV";
    private static final String AR = "AR";
    private static final String ID = "ID";
    private static final String NM = "NM";

    public Set<CommunicationBus> mergeBusData( Set<CommunicationBus> busData )
    {
        Map<String, List<CommunicationBus>> busMap = new HashMap<>();
        for ( CommunicationBus bus : busData )
        {
            // Buses with the same name but different types stay in separate groups.
            String busKey = bus.getBusType( ) + SEP + bus.getName( );
            addToMap( busMap, busKey, bus );
        }

        Set<CommunicationBus> mergedBuses = new HashSet<>( );
        for ( List<CommunicationBus> busesToMerge : busMap.values( ) )
        {
            mergedBuses.add( mergeBuses( busesToMerge ) );
        }
        return mergedBuses;
    }

    protected CommunicationBus mergeBuses( List<CommunicationBus> busList )
    {
        // A lone bus is returned as the same instance, not copied.
        if ( busList.size( ) == 1 )
        {
            return busList.get( 0 );
        }
        
        // 1. Collect the nodes
        Map<String, List<CommunicationBusNode>> nodeMap = new HashMap<>();
        for ( CommunicationBus bus : busList )
        {
            for ( CommunicationBusNode node : bus.getCommunicationNodes( ) )
            {
                // Nodes are matched only by name across all buses of the group, and addToMap keeps
                // them in the order they were met.
                addToMap( nodeMap, node.getName( ), node );
            }
        }
        
        // 2. Create merged bus with merged nodes
        CommunicationBus templateBus = busList.get( 0 );
        // The merged bus takes project, type and name from the first bus; the other buses
        // contribute only their nodes.
        CommunicationBus mergedBus = new CommunicationBus( templateBus.getVehicleProject( ), templateBus.getBusType( ), templateBus.getName( ) );
        
        for ( List<CommunicationBusNode> nodesToMerge : nodeMap.values( ) )
        {
            CommunicationBusNode mergedNode = mergeNodes( nodesToMerge );
            mergedBus.addCommunicationNode( mergedNode );
        }
        return mergedBus;
    }
    
    private CommunicationBusNode mergeNodes( List<CommunicationBusNode> nodeList )
    {
        if ( nodeList.size( ) == 1 )
        {
            return nodeList.get( 0 );
        }
        // 1. Collect the messages
        Map<String, List<CommunicationBusMessage>> messageMap = new HashMap<>( );
        for ( CommunicationBusNode node : nodeList )
        {
            for ( CommunicationBusMessage message : node.getCommunicationBusMessages( ) )
            {
                String key = "";
                // PV UUID takes precedence over AR UUID and ID, so two messages sharing a PV UUID
                // land in one group even if their AR UUIDs differ, and
                // checkAndCombineMessageAttributes then throws.
                if ( message.getPvUuid( ) != null )
                {
                    key = PV + SEP + message.getPvUuid( );
                }
                else if ( message.getArUuid( ) != null )
                {
                    key = AR + SEP + message.getArUuid( );
                }
                else
                {
                    key = ID + SEP + message.getID( );
                }
                addToMap( messageMap, key, message );
            }
        }
        
        // 2. Create a merged node with merged messages
        CommunicationBusNode templateNode = nodeList.get( 0 );
        // The merged node keeps the first node's ID and name.
        CommunicationBusNode mergedNode = new CommunicationBusNode( templateNode.getID( ), templateNode.getName( ) );

        // 2.1 merge the attributes of the messages
        List< CommunicationBusMessage > mergedList = new LinkedList< CommunicationBusMessage >( );
        for( List< CommunicationBusMessage > messageList : messageMap.values( ) )
        {
            final CommunicationBusMessage mergedMessage = mergeMessages( messageList );
            mergedList.add( mergedMessage );
        }
        
        // 2.2 remove messages which have identical names and keep the one with max. id
        List< CommunicationBusMessage > mergedNamesUniqueList = removeDuplicateNames( mergedList );
        
        // Runs after per-key merging, so messages with different keys but the same name, e.g. one
        // keyed by PV UUID and one by ID, are reduced to the one getMessageWithMaxId ranks
        // highest.
        mergedNode.getCommunicationBusMessages( ).addAll( mergedNamesUniqueList );
        return mergedNode;
    }
    
    private CommunicationBusMessage mergeMessages( List<CommunicationBusMessage> messageList )
    {
        if ( messageList.size( ) == 1 )
        {
            return messageList.get( 0 );
        }
        
        // 1. Collect the signals
        Map<String, List<CommunicationBusSignal>> signalMap = new HashMap<>( );
        for ( CommunicationBusMessage message : messageList )
        {
            for ( CommunicationBusSignal signal : message.getCommunicationBusSignals( ) )
            {
                String key = "";
                // Signals with neither UUID fall back to their name, not their numeric ID;
                // checkAndCombineSignalAttributes later takes the lowest ID of the group.
                if ( signal.getPvUuid( ) != null )
                {
                    key = PV + SEP + signal.getPvUuid( );
                }
                else if ( signal.getArUuid( ) != null )
                {
                    key = AR + SEP + signal.getArUuid( );
                }
                else
                {
                    key = NM + SEP + signal.getName( );
                }
                addToMap( signalMap, key, signal );
            }
        }
        
        // 2. Create a merged message with the signals
        final CommunicationBusMessage mergedMessage = checkAndCombineMessageAttributes( messageList );
        for ( List<CommunicationBusSignal> signalList : signalMap.values( ) )
        {
            final CommunicationBusSignal mergedSignal = mergeSignals( signalList );
            mergedMessage.addCommunicationSignal( mergedSignal );
        }
        return mergedMessage;
    }
    
    private CommunicationBusSignal mergeSignals( List<CommunicationBusSignal> signalList )
    {
        // A lone signal is returned as the same instance; larger groups go through the attribute
        // checks.
        if ( signalList.size( ) == 1 )
        {
            return signalList.get( 0 );
        }
        final CommunicationBusSignal mergedSignal = checkAndCombineSignalAttributes( signalList );
        return mergedSignal;
    }

    private CommunicationBusMessage checkAndCombineMessageAttributes( final List< CommunicationBusMessage > messageList )
    {
        // Picks the smallest non-null name by String.compareTo, e.g. "Abc" over "abc" because
        // uppercase letters sort first; the name stays null only if every name is null.
        String messageName = null;
        for( final CommunicationBusMessage m : messageList )
        {
            if( ( messageName == null ) && ( m.getName() != null ) )
            {
                messageName = m.getName( );
            }
            // use name with alphabetically lower symbol (case sensitive!)
            else if( ( messageName != null ) &&
                     ( m.getName() != null ) &&
                     ( m.getName().compareTo( messageName ) < 0 ) )
            {
                messageName = m.getName( );
            }
        }

        CommunicationBusMessage firstMessage = messageList.get( 0 );

        // Label used only in error texts, built from the first message and the chosen name.
        final String clusterId = firstMessage.getPvUuid( ) + ";" + firstMessage.getArUuid( ) + ";" + firstMessage.getID( ) + ";" + messageName;
        
        // PV UUID, AR UUID and ID must each be equal across the group, where all being null also
        // counts as equal; the first message's value is kept.
        final List<String> pvUuids = messageList.stream( ).map( m -> m.getPvUuid( ) ).collect( Collectors.toList( ) );
        final String pvuuidException = "PvUUID of redundant messages (" + clusterId + ") is different: ";
        final String pv = checkListEntries( pvUuids, pvuuidException );

        final List<String> arUuids = messageList.stream( ).map( m -> m.getArUuid( ) ).collect( Collectors.toList( ) );
        final String aruuidException = "ArUUID of redundant messages (" + clusterId + ") is different: ";
        final String ar = checkListEntries( arUuids, aruuidException );

        final List<String> mids = messageList.stream( ).map( m -> m.getID( ) ).collect( Collectors.toList( ) );
        final String idException = "ID of redundant messages (" + clusterId + ") is different: ";
        final String id = checkListEntries( mids, idException );

        // Only ID, name and the two UUIDs are carried over; mergeMessages adds the merged signals
        // afterwards.
        CommunicationBusMessage mergedMessage = new CommunicationBusMessage( id, messageName );
        mergedMessage.setPvUuid( pv );
        mergedMessage.setArUuid( ar );

        return mergedMessage;
    }

    private CommunicationBusSignal checkAndCombineSignalAttributes( final List< CommunicationBusSignal > signalList )
    {
        CommunicationBusSignal firstSignal = signalList.get( 0 );

        final String clusterId = firstSignal.getPvUuid( ) + ";" + firstSignal.getArUuid( ) + ";" + firstSignal.getName( );

        final List< String > pvUuids = signalList.stream( ).map( s -> s.getPvUuid( ) ).collect( Collectors.toList( ) );
        final String pvuuidException = "PvUUID of redundant signals (" + clusterId + ") is different: ";
        final String pv = checkListEntries( pvUuids, pvuuidException );

        final List< String > arUuids = signalList.stream( ).map( s -> s.getArUuid( ) ).collect( Collectors.toList( ) );
        final String aruuidException = "ArUUID of redundant signals (" + clusterId + ") is different: ";
        final String ar = checkListEntries( arUuids, aruuidException );

        // The names must match as well, so signals grouped by a shared UUID but named differently
        // stop the import.
        final List< String > names = signalList.stream( ).map( s -> s.getName( ) ).collect( Collectors.toList( ) );
        final String nameExpcetion = "Name of redundant signals (" + clusterId + ") is different: ";
        final String name = checkListEntries( names, nameExpcetion );

        // Absent attributes read as "", so a group where some signals have the attribute and
        // others lack it fails the check.
        final List< String > idAttributes = signalList.stream( ).map( s -> s.getAttributeValue( ID ) ).collect( Collectors.toList( ) );
        final String idAttrException = "Bit Position/Name of redundant signals (" + clusterId + ") is different: ";
        final String idAttr = checkListEntries( idAttributes, idAttrException );

        final List< String > muxCodes = signalList.stream( ).map( s -> s.getAttributeValue( "MUX_code" ) ).collect( Collectors.toList( ) );
        final String muxException = "MuxCode of redundant signals (" + clusterId + ") is different: ";
        final String mux = checkListEntries( muxCodes, muxException );

        // take the lowest signal position when merging redundant signals
        int bitPos = Integer.MAX_VALUE;
        // E.g. IDs 24 and 16 give a merged ID of 16; groups here always hold two or more signals,
        // so Integer.MAX_VALUE is always replaced.
        for( CommunicationBusSignal s : signalList )
        {
            if( s.getID( ) < bitPos )
            {
                bitPos = s.getID( );
            }
        }

        // Only the ID and MUX_code attributes are set on the merged signal; other attributes and
        // value descriptions of the inputs are not copied.
        final CommunicationBusSignal mergedSignal = new CommunicationBusSignal( bitPos, name );
        mergedSignal.setPvUuid( pv );
        mergedSignal.setArUuid( ar );
        mergedSignal.setAttributeValue( ID, idAttr );
        mergedSignal.setAttributeValue( "MUX_code", mux );

        return mergedSignal;
    }
    
    /**
     * Groups the messages by name and keeps only the one with the max. id of each group.
     * @param messageList
     * @return list with unique elements
     */
    private List<CommunicationBusMessage> removeDuplicateNames( List<CommunicationBusMessage> messageList ) 
    {
        Map<String, List<CommunicationBusMessage>> messageMap = new HashMap<>( );
        for ( CommunicationBusMessage message : messageList )
        {
            // Names may be null; HashMap groups all null-named messages under one key.
            addToMap( messageMap, message.getName( ), message );
        }

        List<CommunicationBusMessage> noDuplicates = new LinkedList<>( );
        for ( List<CommunicationBusMessage> messageGroup : messageMap.values( ) )
        {
            CommunicationBusMessage messageWithMaxID = getMessageWithMaxId( messageGroup );
            noDuplicates.add( messageWithMaxID );
        }

        return noDuplicates;
    }
    
    /*
     * Helper Methods
     */
    
    protected CommunicationBusMessage getMessageWithMaxId( List<CommunicationBusMessage> messageList ){
        // Ranks each message by a prefixed key, where "C"+PV UUID beats "B"+AR UUID, which beats
        // "A"+ID, because 'C' > 'B' > 'A'. E.g. PV "x" gives "Cx", which beats AR "z" giving "Bz";
        // within one rank the larger string wins.
        if ( messageList.size( ) == 1 )
        {
            return messageList.get( 0 );
        }

        CommunicationBusMessage maxMessage = messageList.get( 0 );
        // Starting at "" lets any non-empty key win. If no message has a PV UUID, AR UUID or ID,
        // the first message is returned, and ties keep the earlier message.
        String maxID = "";
        for ( CommunicationBusMessage cur : messageList )
        {
            String curID = "";
            if ( cur.getPvUuid( ) != null )
            {
                curID = "C" + cur.getPvUuid( );
            }
            else if ( cur.getArUuid( ) != null )
            {
                curID = "B" + cur.getArUuid( );
            }
            else if ( cur.getID( ) != null )
            {
                curID = "A" + cur.getID( );
            }
            if ( curID.compareTo( maxID ) > 0  )
            {
                maxID = curID;
                maxMessage = cur;
            }
        }
        return maxMessage;
    }
    

    /**
     * Appends value to the list for key, creating a LinkedList on first use, so each group keeps
     * the order it was filled in and its first entry serves as the template.
     */
    private static < K, V > void addToMap( Map< K, List< V >> map, K key, V value )
    {
        List< V > curValues = map.get( key );
        if ( curValues == null )
        {
            curValues = new LinkedList< V > ( );
            map.put( key, curValues );
        }
        curValues.add( value );
    }

    private < T > T checkListEntries( final List< T > data, final String exceptionMessage )
    {
        // Compares every entry to the first, where null equals only null, so e.g. ["a", null]
        // fails. Returns the first entry when all agree. An empty list would throw
        // IndexOutOfBoundsException, but callers only pass groups of two or more.
        T firstElement = data.get( 0 );
        for ( T currentElement : data )
        {
            if ( ( firstElement == null ) && ( currentElement != null ) )
            {
                raiseError( exceptionMessage, firstElement, currentElement );
            }
            else if ( ( firstElement != null ) && ( !firstElement.equals( currentElement ) ) )
            {
                raiseError( exceptionMessage, firstElement, currentElement );
            }
        }

        return firstElement;
    }

    protected < T > void raiseError( final String exceptionMessage, final T firstElement, final T currentElement )
    {
        // Throwing here stops checkListEntries at the first mismatch, and the message shows the
        // first value and the differing one separated by " --- ".
        throw new ImportNotPossibleException( exceptionMessage + firstElement + " --- " + currentElement, null );
    }

}
