/*
 * Looks up the user ids of a group's members, either by running a configurable SQL query through
 * Openfire's pooled database connection or by calling a configurable HTTP endpoint that returns
 * JSON. Both methods take the group id and return a list of id strings that is never null. On
 * failure they log the error and return whatever was collected so far. The SQL text and the
 * endpoint prefix are Openfire properties read on every call, so changing them takes effect on the
 * next lookup.
 */
package com.ly.liubaogang.message;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.JiveGlobals;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询群成员的辅助类（数据库或接口）
 *
 */
public class MariaDbHelper
{
    /**
     * Fallback query used only when plugin.msgrelay.groupMembers is unset.
     */
    private String DefaultSql = "select '57ff1ac4592435206863d855'";
    private static Logger log = Logger
            .getLogger(MariaDbHelper.class);
    /**
     *  同一个群的用户組集合stirng的 列表，
     * @param groupid 字符串的群id 如 57ff1ac4592435206863d855 
     * @return 用户id集合
     */
    public List<String> GetGroupMembersID(String groupid)
    {
        Connection conn=null;
        List<String> userIDlist=new ArrayList<String>();
        try
        {
        	conn=DbConnectionManager.getConnection ();
            // A configured query needs exactly one placeholder, because the group id is bound as
            // parameter 1 below.
            String sql= JiveGlobals.getProperty("plugin.msgrelay.groupMembers",DefaultSql);
            PreparedStatement prep = conn.prepareStatement (sql);
            prep.setString(1, groupid);
            ResultSet res=prep.executeQuery();
            while(res.next())
                    {
                // Each row's first column is taken as one user id, and duplicate rows are kept as
                // duplicates.
                userIDlist.add(res.getString(1));
            }
            res.close(); prep.close();
            return userIDlist;
        }
        catch(Exception ex)
        {
            // Only the message is logged, and the caller gets an empty or partial list rather than
            // an exception.
            log.error(ex.getMessage());
            return userIDlist;
        }
        finally
        {
            if(conn!=null)
            {
                // Runs on both the success and the failure path, so the pooled connection is
                // always handed back.
                DbConnectionManager.closeConnection (conn);
            }  
        }
    }
    
    /*
     * 通过接口来获取 
     *  同一个群的用户組集合stirng的 列表，
     * @param groupId 字符串的群id 如 57ff1ac4592435206863d855 
     * @return 用户id集合
     */
    
    public List<String> GetGroupMembersID_Tmp(String groupId){
    	 List<String> userIDlist=new ArrayList<String>();
    	 // There is no default, so if the property is unset no request is made and an empty list
    	 // is returned.
    	 String apiUrl=JiveGlobals.getProperty("plugin.msgrelay.groupMembersUrl", null);
    	 if(apiUrl!=null){
    	           HttpClient httpClient = new DefaultHttpClient();  
    		  try{
    	           //创建get请求  
    	           HttpGet httpGet = new HttpGet(apiUrl+groupId); 
    	          HttpResponse response =httpClient.execute(httpGet);             
    	           //得到responseEntity  
    	           if(response!=null){
    	                HttpEntity  resEntity = response.getEntity();  
    	           if(resEntity!=null){
    	                String resultStr = EntityUtils.toString(resEntity,"utf-8");
    	                JSONObject resultJSONObject = new JSONObject(resultStr);
    	              // Data is read as text and then parsed again as an array, so
    	              // {"Data":"[\"u1\",\"u2\"]"} yields [u1, u2].
    	              String Data= resultJSONObject.getString("Data"); 
    	              JSONArray jsonarray=new JSONArray(Data);
    	              for (int i = 0; i < jsonarray.length(); i++)  
    			        {  
    	            	  userIDlist.add(jsonarray.getString(i));
    			        }  
    	           }
    	                 
    	           }
    	          
    	         	} 
    	    catch(ClientProtocolException epe){
    	    	log.error("ClientProtocolException:"+epe.getMessage());
    	    	}
    	    catch(JSONException je){
    	    	log.error("JSONException:"+je.getMessage());
    	    	}
    	    catch(IOException ie){
    	    	log.error("IOException:"+ie.getMessage());
    	    	}
    	    finally{
    	    	// A new client is built on every call, so its connection manager is shut down here
    	    	// whether or not the call failed.
    	    	httpClient.getConnectionManager().shutdown();
    	    	}
    		   

    	 }
    	 return userIDlist;
    }
}
