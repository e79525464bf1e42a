/*
 * Tag numbers 1 to 4 for prefetch entries in tagged data.
 */
package inform.agent.mtd.obj;

public interface PrefetchTags
{
	final static int TAG_DM_DPF_FIELD_ID      = 1; 	
	final static int TAG_DM_DPF_PARAM_ID      = 2;
	final static int TAG_DM_DPF_DS_ID         = 3;	 
	final static int TAG_DM_DPF_DEPTH      	=	4;
}
