/*
 * Wraps an Android context around a TrueGuideLibrary network client and a login object. Each
 * server request is sent by setting a request type and a payload string on glbObj and then calling
 * do_all_network. Replies land in log.rcv_buff and are read through table lookups, with log.delim
 * switched to "\\^" for parsing and set back to "\\." afterwards. get_generic_ex pages through a
 * query in blocks of 300 rows, filling glbObj.genMap by row number. It also caches rows per screen
 * and uid in glbObj.opt_map, so isOptimised and get_list can skip repeat fetches.
 */
package lanrolix;

import academicerrorlib.AcademicErrorLib;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import trueguidelibrary.TrueGuideLibrary;

import trueguidelogin.TrueGuideLogin;

    public class LanroLix extends ContextWrapper {

    public static String  libname = "StudentLib";
    public static String  version_id = "TGA-W-10thOct17";
    public TGEmployeeGLB glbObj = new TGEmployeeGLB();
    /**
     * Field initializers run after super(b) returns, so getFilesDir already sees the wrapped base
     * context here.
     */
    String path = getFilesDir()+"/TrueGuide/Databases/config.txt";
    public TrueGuideLibrary log = new TrueGuideLibrary(path);
    public TrueGuideLogin loginobj = null;
    public TrueGuideLogin loginObj;
    public AcademicErrorLib error;
    public String                   version = "0";
    public String feature [] = {"",""};
    /**
     * Applies to one request only: do_all_network resets it to false after the threaded call.
     */
    public boolean thread_call = false;
    /**
     * isOptimised points this at the cache map for the current screen and uid, and
     * get_generic_data_ex fills it.
     */
    Map <String,List> ListMap = null;   
    

     

        /**
         * log.version is set before the login object is built from log, and the login database
         * handler is bound to the passed context.
         */
        public LanroLix(Context b) {
                super(b);
                log.version = version;
                loginobj = new TrueGuideLogin(log);
                loginobj.InitDbHandler(b);
                this.error = new AcademicErrorLib(log);
                TrueGuideLibrary.addVersionInfo(libname,version_id);
                TrueGuideLibrary.tgVer = 1;
        }
        
       /**
        * Sends request 557 with the remote upload path, pushes the image, then sends request 1002.
        * It returns the downloaded error file, or null if any of these network steps throws
        * IOException.
        */
       public  File upload_and_exec(String image){
        glbObj.req_type = 557;
        glbObj.tlvStr = "/var/trueguide/pic/upload.txt";
        try {
      do_all_network();
      log.sendImage(100,image);
     glbObj.req_type = 1002;
               glbObj.tlvStr = "upload.txt";
               do_all_network();
    } catch (IOException ex) {
    Logger.getLogger(LanroLix.class.getName()).log(Level.SEVERE, null, ex);
    return null;
    }
         return Download_File("/var/trueguide/pic/ins_err.txt",glbObj.localimagePath+"/err.txt");
    }
       /**
        * Fetches remote file f with request 558 and writes it under the working directory. getCwd
        * adds no separator, so localfilename should start with "/": cwd "/data" and "/pic/err.txt"
        * give "/data/pic/err.txt". Returns null on IOException or when error_code is 2.
        */
       public File Download_File(String f,String localfilename){

         File downloadFile = null;
         Path upath;

         glbObj.req_type = 558;
         glbObj.tlvStr = f;

          // skip_comp is reset to false on both the failing and the normal path after the call.
          log.skip_comp = true;
    try {
           do_all_network();
           } catch (IOException ex) {
           log.skip_comp = false;
           return null;
      }
       log.skip_comp =false;
       log.println("Pulling file======= log.error_code==" + log.error_code);
       if(log.error_code == 2)      
       return null;      
       upath = Paths.get(getCwd() + localfilename);
       try {
          Files.createDirectories(upath.getParent());
          // Any old copy is deleted and an empty file created before save_image_replace writes
          // into it.
          Files.deleteIfExists(upath);
          Files.createFile(upath);
          log.save_image_replace(559,getCwd()+ localfilename);
       downloadFile = upath.toAbsolutePath().toFile();
    } catch (IOException ex) {
           Logger.getLogger(LanroLix.class.getName()).log(Level.SEVERE, null, ex);
           return null;
       }             
        return downloadFile;
       } 
       

    
      /**
       * Stored credentials are copied into glbObj only when auto login succeeds.
       */
      public boolean isAutoLogin(){
      boolean bln =     loginobj.isAutoLogin();
      if(bln){
      glbObj.mobileno = log.MobileNumber;
      glbObj.password = log.Password;
      }
        return bln;  
      }
      
        /**
         * Always returns true; failures show up only as IOException or through log.error_code.
         */
        public boolean do_all_network() throws  IOException {
        System.out.println("thread call-=--------" + thread_call); 
        if(thread_call){
       log.rcv_buff = log.do_all_network_thread(glbObj.req_type, glbObj.tlvStr);
       thread_call = false; 
        }
       else{
      log.performFulloperation(glbObj.req_type,glbObj.tlvStr.length(),glbObj.tlvStr);
           }
        System.out.println("The received buffer is =:" + log.rcv_buff);     
                
    return true;
    }
       
    /**
     * Replaces the login object created in the constructor.
     */
    public  void init_login(TrueGuideLibrary log_info,Context context){
    this.loginobj = new TrueGuideLogin(log_info);
    loginobj.InitDbHandler(context);
    
    }
    
        String getCwd() {
        Path path = Paths.get(".");
        return path.toAbsolutePath().normalize().toString();
    }
        
     // sysdate and systime getting
public void set_system_date_and_time() {
    // Formatting once and splitting on "#" keeps date and time from the same instant.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd#HH:mm:ss");
    Date date = new Date();
    String s = sdf.format(date);
    String[] s1 = s.split("#");
    this.glbObj.sysDate = s1[0];
    this.glbObj.sysTime = s1[1];
   }
  /**
   * Reads the number after the last "record" marker. For "...&record#5&x", y is "record#5&x", f[0]
   * is "record#5" and g[1] is "5", giving 5. Returns 0 for null, empty, "ErrorCode" replies or a
   * missing marker.
   */
  public static int getRecordCount(String buff){    
    if(buff == null || buff.isEmpty() == true)
        return 0;     
    if(buff.contains("ErrorCode"))
        return 0;
    
    String y;
    int r = buff.lastIndexOf("record");
    if(r < 0)
        return 0;
    y = buff.substring(r);
    System.out.println("r=" + r + " y=" + y);
    String [] f = y.split("&");
    String [] g = f[0].split("#");
    int REC_NO = Integer.parseInt(g[1]);     
    System.out.println("REC_NO="+REC_NO);                 
    return REC_NO; 
  }
  
  /**
   * An empty wc clears genMap first. Each pass fetches one window, moves the window forward by
   * req_count and reads the reply's record count. With 650 rows the passes return 300, 300 and 50,
   * and the loop stops on the third. tot_rec is reset to 0 on both exits.
   */
  public boolean get_generic_ex(String wc){
      this.glbObj.from_row = 0;
      this.glbObj.req_count = 300;
        this.glbObj.to_row = 0;           
        
      if(wc.isEmpty()){
       this.glbObj.genMap.clear();} 
      this.glbObj.to_row = this.glbObj.from_row + this.glbObj.req_count;
      boolean multi_rec = true;
      int ret = 0;
      while(true){
      this.get_generic_data_ex(multi_rec,wc);   
      this.glbObj.from_row = this.glbObj.to_row;            
      this.glbObj.to_row = this.glbObj.from_row + this.glbObj.req_count;
      this.glbObj.Recs = ret = getRecordCount(log.rcv_buff); 
      if(ret <= 0)
      { this.glbObj.tot_rec = 0; break;}
      this.glbObj.tot_rec += this.glbObj.req_count;
      System.out.println("ret=="+ret + " this.glbObj.req_count="+this.glbObj.req_count);
      if(ret < this.glbObj.req_count){ this.glbObj.tot_rec = 0;  break;} 
      System.out.println(">>this.glbObj.count==="+this.glbObj.req_count+"this.glbObj.from_row==="+this.glbObj.from_row+"this.glbObj.to_row==="+this.glbObj.to_row);
      multi_rec = false;
      }
      System.out.println("this.glbObj.Recs="+this.glbObj.Recs);
        return true;
        }
  
  
  
      /**
       * Sends the query as request 714. Every return path restores the "." delimiter. It returns
       * the first value of cell X^1_1, or "-1" on IOException, error_code 2 or an empty result.
       */
      public String non_select(String query){
        this.glbObj.req_type =   714;         
        this.glbObj.tlvStr = query;
        List l1;           
        log.delim = "\\^";
     try{
        this.do_all_network();
        System.out.println(" this.glbObj.inc_value="+log.rcv_buff);
     } catch (IOException ex) {
           Logger.getLogger(LanroLix.class.getName()).log(Level.SEVERE, null, ex);
           log.error_code = 101;
           log.delim = "\\.";
           return "-1";
           }   
       if(log.error_code == 2)
       {log.delim = "\\.";
        return "-1";
       }
        l1 =  log.GetValuesFromTbl("X^"+1+"_"+1);
        System.out.println("l1=>"+l1);
        log.delim = "\\.";           
        if (l1 != null && l1.size() > 0)
            return l1.get(0).toString();
        else
            return "-1";
   }

  
    /**
     * When screen and uid are both set, it finds or creates their nested maps in opt_map, and
     * returns null while that cache is empty. Otherwise it prefers the cached column and falls
     * back to genMap. With an empty screen or uid it reads genMap directly.
     */
    public List get_list(String column){
        String screen = glbObj.screen;
        String uid = glbObj.uid;
        Map<String, List> map = null;
        System.out.println("screen==>" + screen+ " uid==>" +uid);
       if(screen.isEmpty() == true || uid.isEmpty() == true){
       }
       else{
       Map<String, Map<String,List>> mm_map = null;
       mm_map = glbObj.opt_map.get(screen);
       if(mm_map != null){
      map = mm_map.get(uid);
       }
       else{       
      mm_map = new HashMap<>(); 
      glbObj.opt_map.put(screen, mm_map); 
       }        
       if(map == null){ 
      map = new HashMap<>(); 
      mm_map.put(uid, map);
          }
       // nothing cached yet for this screen and user
       if(map.size() <= 0) {
       return null;
         }
       }//else
       if(map == null)
       return glbObj.genMap.get(column);
       List col = map.get(column);
       if(col == null){
       col = glbObj.genMap.get(column);
       }
       return col;
    }    
  
  /**
   * True only when screen and uid are set and their cache map has entries. As a side effect it
   * creates missing empty entries and points ListMap at the pair's map. With an empty screen or
   * uid, ListMap is left unchanged.
   */
  public boolean isOptimised(){
   Map<String,List> map = null;
   String screen = "";
   String uid = "";
    if( glbObj.screen.isEmpty()== false && glbObj.uid.isEmpty() == false){
    screen = glbObj.screen;
    uid = glbObj.uid;}
    System.out.println("XXX optimised screen="+screen+" uid=="+uid+" >>"+glbObj.screen); 
   if(screen.isEmpty() == true || uid.isEmpty() == true){}
   else{
   Map<String, Map<String,List>> mm_map = null;
   mm_map = glbObj.opt_map.get(screen);
   if(mm_map != null)
       map = mm_map.get(uid);
   else{       
      mm_map = new HashMap<>(); 
      glbObj.opt_map.put(screen, mm_map); 
   }
   System.out.println("XXX ListMap="+map);
   if(map == null){ 
      map = new HashMap<>(); 
      mm_map.put(uid, map);
      glbObj.opt_map.put(screen, mm_map); 
      this.ListMap = map;
      return false;
      }
   this.ListMap = map;
   if(map.size() > 0) return true;
   }//else
    return false; 
  }
   
    private void get_generic_data_ex(boolean multi_rec,String wc){        
       boolean optimised =   isOptimised();
        System.out.println("XXX optimised==>"+optimised);
       // A filled cache skips the request and reports success through error_code 0.
       if(optimised){
      log.error_code = 0;
      return ; 
      }

        this.glbObj.req_type =   709;           
        String tlvStr = "";
        if(wc.isEmpty())
        {
        // With tlvStr2 "select ...", req_count 300 and from_row 300, this gives "select ...  limit
        // 300 offset 300".
        tlvStr = glbObj.tlvStr2 + "  limit  " + this.glbObj.req_count + " offset " + this.glbObj.from_row ;
        System.out.println("Generic tlvStr=" + tlvStr);
        }
      System.out.println(">>>>tlvStr=" + tlvStr);
       this.glbObj.tlvStr = tlvStr;
       List l1;  
       int ret;
        log.delim = "\\^";
        
        try{
       this.do_all_network();
       
        System.out.println("rcv="+log.rcv_buff);
        }catch(IOException e){ log.error_code = 101; log.rcv_buff = ""; }
          
      // Clearing screen and uid makes later get_list and isOptimised calls bypass the cache.
      if(log.error_code != 0)
      {    
          glbObj.screen = "";
          glbObj.uid = "";
          log.delim = "\\.";
          return ;
      }
          
     l1 = log.GetValuesFromTbl("X^"+1+"_"+1);
           
          if(l1 == null ||( l1 != null && l1.size() <= 0)){
          log.delim = "\\.";
          return ;
       }
          
        if(wc.isEmpty()){
      // The row count is also stored under the "records" key of the cache map.
      ret = getRecLen(log.rcv_buff);
      if(ListMap != null){
      List l2 = new ArrayList();              
      l2.add(ret+"");
      ListMap.put("records",l2) ;
      }
          if(wc.isEmpty()){
               System.out.println("RecLen="+ret + " GEN_LOAD");
      // Values of row k are appended to genMap under key "k", so pages that reuse the same k add
      // to one list. The list is mirrored into ListMap when screen and uid are set.
      for(int k=1; k<=ret; k++){
          String Id = "X^"+k+"_"+k;
      l1 =  log.GetValuesFromTbl(Id);
        if(l1 == null){
        log.delim = "\\.";
        return;
        }
        ArrayList<String> rows = this.glbObj.genMap.get(k+"");
        if(rows == null){
        rows = new ArrayList();
        this.glbObj.genMap.put(k+"", rows);
        }
         for (int i=0; l1 != null && i<l1.size(); i++)          
             rows.add(l1.get(i).toString());              
         this.glbObj.genMap.put(k+"", rows);
        if(ListMap != null && glbObj.screen.isEmpty() == false && glbObj.uid.isEmpty() == false){
            ListMap.put(k+"",rows);
        }
        }
          }
        }
          
          log.delim = "\\.";
         return;
    }
  
    /**
     * Splits at "&record#2" and takes the last "&" segment before it, then the text before "#" and
     * the part after "_". For "a&X^3_3#v&record#2", the segment is "X^3_3#v", then "X^3_3", then
     * 3.
     */
    private int getRecLen(String rcv){
   if(rcv == null || rcv.isEmpty() == true)
       return 0;
   int ret;
   String []  recLen3;
   String [] resStr = rcv.split("&record#2");
   resStr = resStr[0].split("&");
   String []  recLen = resStr[resStr.length-1].split("#");
   recLen3 = recLen[0].split("_");
   ret = Integer.parseInt(recLen3[1]);
    return ret;
    }

    
}
