/*
 * Integer tag numbers for the tagged binary streams used by replication. They are kept as public
 * static final int constants with no behavior, grouped by stream: exchange headers, replication
 * requests, channel settings, raw replica data, replication info, blob chunk tables, receivers,
 * constant fields and stream chunks. Numbering restarts inside each group, so one value means
 * different things in different groups; 2 is TAG_EX_NODE_ATTRS, TAG_RR_REPLICATE_CHANGES,
 * TAG_RR_INCLUDE_FIND_ID and more. A reader therefore has to know which group its stream uses
 * before it switches on a tag. The trailing comments give the payload type of each tag, and
 * ReplicationChannel reads the TAG_REPL_ and TAG_BLOBREPL_ groups when it loads a channel.
 */
package inform.agent.replication;

public class ReplTags {
	/**
	 * Tags 1 to 3 carry raw node header, attribute and data blocks. The compressed attribute and
	 * data payloads have their own tags, 10 and 11, so the tag itself tells compressed from plain
	 * payloads.
	 */
	public static final int TAG_EX_NODE_HEADER										= 1;//raw
	public static final int TAG_EX_NODE_ATTRS										= 2;//raw
	public static final int TAG_EX_NODE_DATA										= 3;//raw
	
	/**
	 * This run continues the numbering of the node blocks above, so within the group every value
	 * from 1 to 22 is used exactly once.
	 */
	public static final int TAG_EX_BEGIN_REPLICATION								= 4;//UUID
	public static final int TAG_EX_REPLICANT_ID										= 5;//UUID
	public static final int TAG_EX_CREATION_TIME									= 6;//Longint
	public static final int TAG_EX_FIELD_LIST										= 7;//Raw
	public static final int TAG_EX_REPLACE_DATA										= 8;//Bool (Deprecated)
	public static final int TAG_EX_DISABLE_AUDIT									= 9;//Bool
	public static final int TAG_EX_NODE_ATTRS_COMPRESSED							= 10;//raw
	public static final int TAG_EX_NODE_DATA_COMPRESSED								= 11;//raw
	public static final int TAG_EX_LOAD_ONLY_MODE									= 12;//Bool
	/**
	 * The size is noted as 64-bit unsigned, but Java's long is signed, so a size of 2^63 or more
	 * held in a long shows as negative.
	 */
	public static final int TAG_EX_REPLICATION_SIZE									= 13;//Longint (UINT64)
	public static final int TAG_EX_AUDIT_DATA										= 14;//raw
	public static final int TAG_EX_REPLICATION_CENCELED_NO_DATA_FOUND				= 15;//Bool
	public static final int TAG_EX_REPLICA_ID										= 16;//UUID (Deprecated)
	public static final int TAG_EX_CHANKED_NODE_DATA								= 17;//raw
	public static final int TAG_EX_DONT_MOVE_NODES									= 18;//Bool
	public static final int TAG_EX_PIN_ID 											= 19;//UUID
	public static final int TAG_EX_FILE_NAME										= 20;//string
	public static final int TAG_EX_DETAILED_AUDIT									= 21;//Bool
	/**
	 * The value is an offset in milliseconds. For example, a two-hour offset is 7 200 000, well
	 * inside the int limit of about 2.1 billion.
	 */
	public static final int TAG_EX_TIME_ZONE_MS										= 22;//Integer (ms)


	//ReplicationReqeust
	public static final int TAG_RR_REPLICATE_CHANGES								= 2;//raw
	/**
	 * Request kinds run from 2 to 8. Their values overlap those of the TAG_EX_ group, so only the
	 * stream they are read from tells them apart.
	 */
	public static final int TAG_RR_PREV_REPLICATION_DATE 							= 3;//datetime
	public static final int TAG_RR_REPLICATE_ALL 									= 4;//raw
	public static final int TAG_RR_REPLICATE_CHANGES_TO_FILE						= 5;//raw
	public static final int TAG_RR_REPLICATE_ALL_TO_FILE							= 6;//raw
	public static final int TAG_RR_REPLICATE_SHARED_NODE_OBSOLATE					= 7;//raw
	public static final int TAG_RR_REPLICATE_PARAM_VALUES							= 8;//raw


	/**
	 * A second run restarts at 1 for request parameters. Its values 2, 3 and 4 repeat the request
	 * kinds just above, so the two runs must not be mixed in one switch.
	 */
	public static final int TAG_RR_INCLUDE_NODE_ID 							 		= 1;//numeric
	public static final int TAG_RR_INCLUDE_FIND_ID							 		= 2;//UUID
	public static final int TAG_RR_EXCLUDE_FIND_ID							 		= 3;//UUID
	public static final int TAG_RR_PARAMS							 				= 4;//Raw
	public static final int TAG_RR_GET_REPLICATED_NODES							 	= 9;//Raw
	public static final int TAG_RR_CONTENT_REPLICATED_NODE							= 10;//numeric
	public static final int TAG_RR_DATA_REPLICATED_NODE							 	= 11;//numeric
	public static final int TAG_RR_DATAONLY_REPLICATED_NODE							= 12;//numeric
	public static final int TAG_RR_REMOTE_SERVER									= 13;//String (DEPRECATED)
	public static final int TAG_RR_REMOTE_DB_NAME									= 14;//String (DEPRECATED)
	public static final int TAG_RR_REPLACE_DATA										= 15;//UUID:bool (DEPRECATED)
	public static final int TAG_RR_DISABLE_AUDIT									= 16;//UUID:bool
	public static final int TAG_RR_IMPORT_REPLICA_FULL								= 17;//raw
	public static final int TAG_RR_IMPORT_REPLICA_CHANGES							= 18;//raw
	public static final int TAG_RR_REPLICA_NODE_CONTENT							 	= 19;//raw
	public static final int TAG_RR_REPLICA_SHARED_NODE_CONTENT						= 20;//raw
	public static final int TAG_RR_REPLACED_NODE_ID									= 21;//UUID
	public static final int TAG_RR_REPLACED_NODE_CONTENT							= 22;//raw
	public static final int TAG_RR_GET_LAST_EXPORT_DATE 							= 23;//raw
	public static final int TAG_RR_GET_LAST_IMPORT_DATE 							= 24;//raw
	public static final int TAG_RR_NO_WAIT_TRANSFER 								= 25;//raw
	public static final int TAG_RR_MULTI_REPLICATION 								= 26;//raw
	public static final int TAG_RR_MULTI_REPLICATION_NODE_ID						= 27;//Number (channel id)
	public static final int TAG_RR_REMOTE_LOGIN										= 28;//String (DEPRECATED)
	public static final int TAG_RR_REMOTE_PASSWORD									= 29;//String (DEPRECATED)
	public static final int TAG_RR_CANCEL_IF_NO_DATA								= 30;//raw
	public static final int TAG_RR_INCLUDE_FILTER									= 31;//restriction tree
	public static final int TAG_RR_FIELD_FILTER									= 32;//raw

	//Replication Channel
	public static final int TAG_REPL_NODE_BEGIN 								= 1;
	/**
	 * The base ReplicationChannel.loadTag handles only tags 25, 26, 28, 29 and 31 of this group
	 * and ignores the rest.
	 */
	public static final int TAG_REPL_NODE_END 									= 2;
	public static final int TAG_REPL_TYPE_SET									= 3;
	public static final int TAG_REPL_EXCLUDE_NODES_BEGIN						= 4;
	public static final int TAG_REPL_INCLUDE_DATA_FILTER						= 5;
	public static final int TAG_REPL_EXCLUDE_DATA_FILTER						= 6;
	public static final int TAG_REPL_NODE_OPTIONS								= 7;//uint32
	public static final int TAG_REPL_SHARED_NODE								= 8;//uuid
	public static final int TAG_REPL_TRANSFER_KIND								= 9;//uint32
	public static final int TAG_REPL_REMOTE_SERVER_URL							= 10;//string
	public static final int TAG_REPL_REMOTE_DB_NAME								= 11;//string
	public static final int TAG_REPL_REMOTE_LOGIN								= 12;//string
	public static final int TAG_REPL_REMOTE_PASSWORD							= 13;//string
	public static final int TAG_REPL_REMOTE_NODE_IDENT							= 14;//string
	public static final int TAG_REPL_EXCLUDE_NODES_END							= 15;
	public static final int TAG_REPL_FILE_PATH									= 16;//string
	public static final int TAG_REPL_FILE_TEMPLATE								= 17;//string
	public static final int TAG_REPL_FIELDS										= 18;//raw
	public static final int TAG_REPL_IMPORT_NODE								= 19;//uuid
	public static final int TAG_REPL_LOAD_ONLY									= 20;//bool
	public static final int TAG_REPL_AUTO_CLOSE									= 21;//bool
	public static final int TAG_REPL_SHARED_NODES_BEGIN							= 22;
	public static final int TAG_REPL_SHARED_NODES_END							= 23;
	public static final int TAG_REPL_EXCLUDE_NODE_WITH_CHILDREN					= 24;
	/**
	 * ReplicationChannel reads this tag with getDouble but tag 29 with getNodeID. Both set
	 * receivingId, so whichever appears later in the stream wins.
	 */
	public static final int TAG_REPL_RECEIVING_NODE_ID_OBSOLETE					= 25;//numeric
	public static final int TAG_REPL_CHANNEL_CONSTS								= 26;//raw
	public static final int TAG_REPL_NODE_VERSION								= 27;//uuid
	public static final int TAG_REPL_BACK_RECEIVER_ID							= 28;//uuid
	public static final int TAG_REPL_RECEIVER_ID								= 29;//uuid
	public static final int TAG_REPL_TRANSFER_TYPE								= 30;//uint
	
	
	/**
	 * The payload is a nested tagged stream of TAG_BLOBREPL_ tags, which ReplicationChannel passes
	 * to loadOutputTable through a sub-stream reader.
	 */
	public static final int TAG_REPL_BLOBREPLICATION							= 31;
	public static final int TAG_REPL_RECORD_TRANSFER_TYPE						= 32;
	public static final int TAG_REPL_DEFERRED_CHECK_CONSTRAINTS					= 33;//uint
	
	//Raw Replica Data
	public static final int TAG_REPLICA_MTD_ID 									= 1;
	/**
	 * Raw replica content restarts at 1, so its values collide with every group above.
	 */
	public static final int TAG_REPLICA_MTD_PARENT_ID 							= 2;
	public static final int TAG_REPLICA_MTD_TYPE_ID 							= 3;
	public static final int TAG_REPLICA_MTD_NAME 								= 4;
	public static final int TAG_REPLICA_MTD_IDENT_NAME							= 5;
	public static final int TAG_REPLICA_MTD_DESCRIPTION							= 6;
	public static final int TAG_REPLICA_MTD_OWNER_ID							= 7;
	public static final int TAG_REPLICA_MTD_OREDER_NO							= 8;
	public static final int TAG_REPLICA_MTD_CREATION_TIME						= 9;
	public static final int TAG_REPLICA_MTD_MOD_CNT_TIME						= 10;
	public static final int TAG_REPLICA_MTD_MOD_USER_ID							= 11;
	public static final int TAG_REPLICA_MTD_ATTR								= 12;
	public static final int TAG_REPLICA_MTD_CONTENT								= 13;
	public static final int TAG_REPLICA_MTD_CHILD_LIST							= 14;
	public static final int TAG_REPLICA_MTD_FLUSH								= 15;
	public static final int TAG_REPLICA_TABLE_METADATA							= 16;
	public static final int TAG_REPLICA_METADATA								= 17;
	public static final int TAG_REPLICA_TABLE_DATA								= 18;
	public static final int TAG_REPLICA_REPLICANT_ID							= 19;
	public static final int TAG_REPLICA_REPLICA_ID								= 20;
	public static final int TAG_REPLICA_DATA_SLICE_BEGIN						= 21;
	public static final int TAG_REPLICA_DATA_SLICE_END							= 22;
	public static final int TAG_REPLICA_AUTHENTICATION							= 23;
	public static final int TAG_REPLICA_DISABLE_DATA_AUDIT 						= 24;
	public static final int TAG_REPLICA_REPLACE_DATA 							= 25;
	public static final int TAG_REPLICA_REPLNODE_ID 							= 26;
	public static final int TAG_REPLICA_DESTINATION_ID 							= 27;
	public static final int TAG_REPLICA_CHECK_TABLES 							= 28;
	public static final int TAG_REPLICA_CHECK_TABLE_ID 							= 29;
	public static final int TAG_REPLICA_DATA_FOLLOW 							= 30;
	public static final int TAG_REPLICA_DEFERRED_CHK_CONSTR 					= 31;
	public static final int TAG_REPLICA_BACK_RECEIVER_ID						= 32;
	public static final int TAG_REPLICA_TIME_ZONE_OFFSET_MS						= 34;
	public static final int TAG_REPLICA_MTD_DSL_CONTENT							= 35;


	/**
	 * This run starts at 0x5B (91) and ends at 0x64 (100), above the 1 to 35 of the decimal run,
	 * so no value repeats within the raw replica group.
	 */
	public static final int TAG_REPLICA_BEGIN_TABLE								= 0x5B;//[
	public static final int TAG_REPLICA_END_TABLE								= 0x5C;//\
	public static final int TAG_REPLICA_FIELD_FILTER							= 0x5D;//]
	public static final int TAG_REPLICA_SIZE									= 0x5E;//^
	public static final int TAG_REPLICA_FILE_NAME								= 0x5F;//_
	public static final int TAG_REPLICA_END										= 0x63;//c
	public static final int TAG_REPLICA_MIN_APPLY_SERVER_VERSION				= 0x64;//d
	

	//Replication Info
	public static final int TAG_REPL_INFO_DESTINATION_ID			 			= 0x01;
	/**
	 * These tags are written in hex but restart at 1 like the decimal groups, so 0x0A is simply
	 * 10.
	 */
	public static final int TAG_REPL_INFO_REPLICA_ID			 				= 0x02;
	public static final int TAG_REPL_INFO_SLICE_BEGIN			 				= 0x03;
	public static final int TAG_REPL_INFO_SLICE_END			 					= 0x04;
	public static final int TAG_REPL_INFO_REPLICANT_ID			 				= 0x05;
	public static final int TAG_REPL_INFO_NODE_ID			 					= 0x06;
	public static final int TAG_REPL_INFO_TABLE_ID			 					= 0x07;
	public static final int TAG_REPL_INFO_CHUNK_COUNT 							= 0x08;
	public static final int TAG_REPL_INFO_CANCELED_NO_DATA_FOUND	 			= 0x09;
	public static final int TAG_REPL_INFO_REPLICA_SIZE 							= 0x0A;
	public static final int TAG_REPL_INFO_MODE	 								= 0x0B;//0-apply, 1-save
	public static final int TAG_REPL_INFO_AUDIT_ID 								= 0x0C;
	


	/**
	 * In ReplicationChannel.loadOutputTable tag 1 is read with getNodeID as the output table's id.
	 * Tags 2 to 6 are each read with getFieldID, giving the column that holds that part of a
	 * chunk.
	 */
	public static final int TAG_BLOBREPL_TABLE_ID									= 1;//UUID
	public static final int TAG_BLOBREPL_FIELD_REPLICA_ID							= 2;//UUID
	/**
	 * A 40-bit unsigned number reaches 2^40 - 1, about 1.1 trillion, beyond the int range, so such
	 * a value needs a long.
	 */
	public static final int TAG_BLOBREPL_FIELD_CHUNK_NO								= 3;//uint40
	public static final int TAG_BLOBREPL_FIELD_CHUNK_COUNT							= 4;//uint40
	public static final int TAG_BLOBREPL_FIELD_CONTENT								= 5;//bin
	public static final int TAG_BLOBREPL_FIELD_FLAG									= 6;//bool (last chunk)



	/**
	 * These three values start at 0, unlike the tag groups, which start at 1 or higher.
	 */
	public static final int RTT_DEFAULT												= 0;
	public static final int RTT_ALL_FIELDS											= 1;
	public static final int RTT_CHANGED_FIELDS										= 2;
	

	public static final int TAG_RECEIVER_USER_ID				= 1;//UUID

	/**
	 * Shares the value 31 with TAG_REPL_BLOBREPLICATION.
	 */
	public static final int TAG_RECEIVER_BLOBREPLICATION		= 31;

	public static final int TAG_RCTS_FIELD_ID										= 1;
	public static final int TAG_RCTS_FIELD_TYPE										= 2;
	public static final int TAG_RCTS_FIELD_CAPTION									= 3;


	/**
	 * Its value 1 is the same as the first tag of many groups above.
	 */
	public static final int TAG_STREAM_REPL_CHUNK			= 1;

}
