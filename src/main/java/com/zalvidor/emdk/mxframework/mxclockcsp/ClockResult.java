/*
 * Holds a handler result: both handlers return 0, the CODE_OK value, while the two setters fill
 * the name lists and status starts as ERR_SUCCESS.
 */
package com.zalvidor.emdk.mxframework.mxclockcsp;

import android.content.pm.PackageManager;

import com.zalvidor.emdk.xml.XmlDocument;

import java.util.ArrayList;

public class ClockResult {
	 public int handleQuery(String name,XmlDocument doc) throws PackageManager.NameNotFoundException {
		 return 0;
	 }
	 public int handleParameter(String name,String value,XmlDocument doc) {
		 return 0;
	 }
	 public String getStatus() {
		 return status;
	 }
	 
	 /**
	  * Appends each name without clearing earlier entries, so repeated calls keep duplicates; a
	  * null array throws NullPointerException.
	  */
	 public void setParamTypes(String[] names){
		 for(int i =0;i < names.length;i++){
		   this.paramTypes.add(names[i]);	 
		 }
	 }
	 public void setQueryTypes(String[] values){
		 for(int i =0;i < values.length;i++){
		   this.queryTypes.add(values[i]);	 
		 }
	 }
	 	 public ArrayList  paramTypes= new ArrayList();
		 public ArrayList  queryTypes = new ArrayList();
     public static int CODE_OK = 0;
     public static int CODE_ERROR = -1;
     public static int CODE_WARN = 1;

	 public String status = "ERR_SUCCESS";
}
