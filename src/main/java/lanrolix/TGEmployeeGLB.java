/*
 * Holds session values that the screens share: static fields for employee, unit, centre and
 * company ids and names, plus per-instance request state such as genMap and row counters. The
 * employee screen writes a statement into tlvStr2 immediately before each get_generic_ex call and
 * reads the results back from genMap.
 */
package lanrolix;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TGEmployeeGLB {
        public File localimagePath;
        public int req_type=-1;
        /**
         * The employee screen reads this map by column position ("1", "2", "3") and takes element
         * 0 of each list as the first row's value.
         */
        public Map<String ,ArrayList> genMap = new HashMap<String,ArrayList>();

        public static Map<String,Map<String,Map<String,List>>> opt_map =  new HashMap<String,Map<String,Map<String,List>>>();
        public static String screen="";
        public static String uid="";
        /**
         * Because this field is static, any caller that sets it changes the query text for every
         * caller in the process.
         */
        public static String tlvStr2 = "";
        public static String userid = "";
        public static String status = "";
        public static String empid_cur = "";
        public static String username = "";
        public static String unitid_cur = "";
        public static String hrcntrid_cur = "";

        public static String unitname_cur = "";
        public static String center_name = "";
        public static String company_name = "";
        public static String hrcompanyid_cur = "";
        String tlvStr = "";
        String mobileno = "";
        String password = "";

        String sysDate = "";
        String sysTime = "";

        public int from_row = 0;
        public int req_count = 0;
        public int to_row = 0;
        public int tot_rec = 0;
        public int Recs = 0;
}
