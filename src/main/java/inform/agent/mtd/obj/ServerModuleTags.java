/*
 * Integer tag constants for server module records in tagged data. Some numbers repeat across
 * groups, so a value can only be read against the record that holds it.
 */
package inform.agent.mtd.obj;

public interface ServerModuleTags
{
  final static int TAG_SS_SCRIPT                    		= 1;
  final static int TAG_SS_COMPONENT                    	= 2;
  final static int TAG_SS_ONEXECUTE              	   	= 3;
  final static int TAG_SS_TASK_MODE              	   	= 4;
  final static int TAG_SS_CLOSE_MODE             	   	= 5;
  /**
   * Numbering jumps from 5 to 13; values 6 through 12 are not named here.
   */
  final static int TAG_SS_MEM_LIMIT                  	= 13;
  final static int TAG_SS_COMPONENT_NAME              = 20;
  final static int TAG_SS_COMPONENT_TITLE           	= 21;  
  final static int TAG_SS_DATASOURCE_TABLE_ID       	= 40;
  final static int TAG_SS_DATASOURCE_SEARCH_ID      	= 41;
  final static int TAG_SS_DATASOURCE_PARAMS         	= 42;
  final static int TAG_SS_DATASOURCE_SORT_FIELD     	= 43;
  final static int TAG_SS_DATASOURCE_SORT_ASCENDING 	= 44;
  final static int TAG_SS_DATASOURCE_SORT_DESCENDING 	= 45;
  final static int TAG_SS_DATASOURCE_SCROLLABLE     	= 46;
  final static int TAG_SS_DATASOURCE_KIND           	= 47;
  final static int TAG_SS_DATASOURCE_BLOB_RECEIVING 	= 48;
  final static int TAG_SS_DATASOURCE_LOCK_RECORDS   	= 49;
  final static int TAG_SS_DATASOURCE_RELATIONS      	= 50;
  final static int TAG_SS_CHILD_DATASOURCE     		  	= 51;
  final static int TAG_SS_SORTING     		  				= 52;
  /**
   * Same value as TAG_SS_SCRIPT, so it must be read only inside a sorting record.
   */
  final static int TAG_SS_SORTING_CUSTOM_SORT   			= 1;
  final static int TAG_SS_DATALINK     		  				= 53;
  final static int TAG_SS_ACTUAL_POINT_VALUE				= 54; 
  final static int TAG_SS_ACTUAL_POINT_PARAM				= 55;
  final static int TAG_SS_DSORT                       = 56;
  final static int TAG_SS_DATASOURCE_NULL_SORT_KIND   = 57;
  final static int TAG_SS_SKIP_LOCKED_RECORDS  		    = 58;
  final static int TAG_SS_DATASOURCE_RETURNED_FIELDS  = 59;
  
  /**
   * These two reuse 40 and 41, the datasource table and search id values.
   */
  final static int TAG_SS_SCRIPT_NODE        	    			= 40;
  final static int TAG_SS_SCRIPT_ISOLATED       		      = 41;
}
