/*
 * Bit-flag constants: NA_ values build item attribute masks, both defaults being 1|4|8 = 13, and
 * NOP_ values are the per-node option bits that configuration parsing stores in Conf.option.
 */
package inform.agent.replication;

public class ReplicationConsts
	{
		public static final int NA_NAME = 1;
		public static final int NA_RESERVED1 = 2;
		public static final int NA_ACL = 4;
		public static final int NA_CONTENT = 8;
		public static final int NA_CHILD_LIST = 0x100;
		public static final int NA_REPLICATION_DEFAULT = NA_NAME|NA_ACL|NA_CONTENT;
		public static final int NA_EXPORT_DEFAULT = NA_NAME|NA_ACL|NA_CONTENT;
		
		public static final int NOP_CHILD_DEPENDENCY = 1, NOP_CONTENT_DEPENDENCY = 2, NOP_INCLUDE_DATA = 4, NOP_DATA_DEPENDENCY = 8, NOP_DATA_ONLY = 0x10,
			NOP_SAME_DATA_STRUCT = 0x20, NOP_REPLACE_CHILDREN = 0x40, NOP_AUTHENTICATION_ONLY = 0x80;
	}
