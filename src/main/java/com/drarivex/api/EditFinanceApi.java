/*
 * Uploads locally created and edited finance records as a form POST, then writes the server's
 * answer back into the local database. The constructor takes the create and update lists from
 * OperateFinanceList. getHttpEntity turns those lists into "create" and "update" JSON strings next
 * to a CSRF token. setResult reads the response and matches its items back to the same list
 * objects. Created records are matched by local _id and updated records by server finance_id. Each
 * match stores the returned id and timestamp, then rewrites the local row. A non-null "4" key in
 * the response resets shared value 2 to 0 and shows a toast.
 */
package com.drarivex.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.drarivex.android.R;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.util.BitUtil;
import com.pi.common.PiApplication;
import com.pi.common.PiCommonSetting;
import com.drarivex.api.OperateFinanceList;
import com.pi.common.db.CommentsProvider;
import com.drarivex.android.http.HttpPostResponse;
import com.pi.common.http.PiUrl;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.pi.common.preference.PersistentCookieStore;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * <br>类描述:EditFinanceApi
 * <br>功能详细描述: update recode for web server and save the new id of the new recode
 * 
 */
public class EditFinanceApi extends HttpPostResponse<String>
{
    /**
     * Key under which each returned item carries the server's timestamp for that record.
     */
    private final String TIMESTAMP = "timestamp";
    CommentsProvider commentsProvider;
    public EditFinanceApi(Context context,OperateFinanceList operateFinanceList)
    {
        setContext(context);
        financeProvider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
        this.setUrl(PiUrl.API_FINANCE);
        commentsProvider = new CommentsProvider(PiApplication.piApplication.getDbHelper());
        // setResult reads these same fields, so the records it updates are the list objects that
        // were serialized here.
        createFianceList = operateFinanceList.getCreateList();
        updateFinaceList = operateFinanceList.getUpdateList();
    }

    List<Finance> createFianceList;
    List<Finance> updateFinaceList;
    /**
     * Counts each matched create and update, plus one more at the end of setResult; two matched
     * creates and one matched update give 4.
     */
    int count = 0;

    FinanceProvider financeProvider;

    @Override
    public HttpEntity getHttpEntity()
            throws Exception
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The token is always sent. Create and update parameters are added only for non-empty
        // lists, so with both lists empty the body holds just the token.
        params.add(new BasicNameValuePair("csrfmiddlewaretoken", PersistentCookieStore.getInstance().getCsrfToken()));
        if (createFianceList != null && createFianceList.size() > 0)
        {
            String craeteString = getFinanceListForCrate(createFianceList).toString();
            params.add(new BasicNameValuePair("create", craeteString));
            if (PiCommonSetting.DEV_DEBUG)
                Log.d(toString(), "create:" + craeteString);
        }
        if (updateFinaceList != null && updateFinaceList.size() > 0)
        {
            String updateString = getFinanceListForUpdate(updateFinaceList).toString();
            params.add(new BasicNameValuePair("update", updateString));
            if (PiCommonSetting.DEV_DEBUG)
                Log.d(toString(), "update:" + updateString);
        }
        // UTF-8 encoding keeps non-ASCII notes intact in the form body.
        HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        return entity;
    }

    /**
     * Only finance_id is always written; every other field is added only when its bit is set in
     * the update mask. A record with mask 0 is skipped entirely, so no response item can match it
     * and its local row stays as it is.
     */
    private JSONArray getFinanceListForUpdate(List<Finance> financeList)
            throws Exception
    {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < financeList.size(); i++)
        {
            Finance finance = financeList.get(i);
            int bit = finance.getUpdateBit();
            if (bit == 0)
            {
                continue;
            }
            // each bit of the update mask marks one changed field
            JSONObject object = new JSONObject();
            object.put("finance_id", finance.getId());
            if (BitUtil.exist(bit, 0))
                object.put("finance_category_id", finance.getFinanceCategoryId());
            if (BitUtil.exist(bit, 1))
                object.put("finance_amt", finance.getFinanceAmt());
            // The shop bit writes shop_id only when a shop object is present.
            if (BitUtil.exist(bit, 2) && finance != null
                    && finance.getShop() != null)
            {
                object.put("shop_id", finance.getShop().getShopId());
            }
            if (BitUtil.exist(bit, 3))
            {
                object.put("finance_note", finance.getNote());
            }
            if (BitUtil.exist(bit, 4))
                object.put("shared", finance.getShared());
            // cm_id is sent only when a type is set, even if its bit is on.
            if (BitUtil.exist(bit, 5) && finance.getCmType() != null)
            {
                object.put("cm_id", finance.getCmType().get());
            }
            if (BitUtil.exist(bit, 6))
            {
                // Only the first comma-separated part of each stored photo entry is sent.
                String photoUrl = getPhotoUrlForServer(finance.getPicNameAll());
                object.put("finance_photo", photoUrl);
            }
            
            // Booleans go to the server as 1 or 0.
            if (BitUtil.exist(bit, 7))
                object.put("hide_loc", (finance.getHideLoc() ? 1 : 0));
            if (BitUtil.exist(bit, 8))
                object.put("removed", (finance.isRemoved() ? 1 : 0));
            
            jsonArray.put(object);
        }
        return jsonArray;
    }
    /**
     * Keeps the first comma-separated part of each semicolon-separated entry. For example,
     * "a.jpg,x;b.jpg,y" becomes "a.jpg;" then "a.jpg;b.jpg;", and the final substring drops the
     * trailing ";" to give "a.jpg;b.jpg". An empty input returns "".
     */
    private String getPhotoUrlForServer(String picNameAll){
        String photoUrl="";
        if (!StringUtil.isEmpty(picNameAll))
        {
            String[] phoArray=picNameAll.split(";");
            for(String url:phoArray){
                String[] fileArray=url.split(",");
                photoUrl+=fileArray[0]+";";
            }
            photoUrl=photoUrl.substring(0, photoUrl.length()-1);
        }
        return photoUrl;
    }
    /**
     * Unlike updates, a create sends the whole record. getLocationSource() and getTime() are used
     * without null checks, so a record lacking either throws and the entity is never built.
     */
    private JSONArray getFinanceListForCrate(List<Finance> financeList)
            throws Exception
    {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < financeList.size(); i++)
        {
            Finance finance = financeList.get(i);
            JSONObject object = new JSONObject();
            object.put("finance_amt", finance.getFinanceAmt());
            object.put("finance_category_id", finance.getFinanceCategoryId());
            object.put("finance_class", finance.getFinanceClass());
            object.put("hide_loc", (finance.getHideLoc() ? 1 : 0));
            object.put("loc_source", finance.getLocationSource().getSourceInt());
            object.put("finance_lat", finance.getLat());
            object.put("finance_lon", finance.getLon());
            if (!StringUtil.isEmpty(finance.getNote()))
            {
                // Notes with text are trimmed before sending; an empty note is passed through
                // unchanged.
                object.put("finance_note", finance.getNote().trim());
            }
            else
            {
                object.put("finance_note", finance.getNote());
            }
            if (!StringUtil.isEmpty(finance.getPicNameAll()))
            {
                String photo=getPhotoUrlForServer(finance.getPicNameAll());
                
                object.put("finance_photo", photo);
            }
            // The local id is sent so setResult can find which returned item belongs to which
            // local record.
            object.put("_id", finance.getLocalId());
            object.put("finance_time", finance.getTime().getTime());
            if (finance.getCmType() != null)
                object.put("cm_id", finance.getCmType().get());
            object.put("shared", finance.getShared());
            object.put("last_timestamp", finance.getLastTimestamp());
            
            Shop shop = finance.getShop();
            // shop_id is left out when there is no shop or its id is 0, matching how
            // CheckFinanceApi treats 0 as no shop.
            if (shop != null && shop.getShopId() != 0)
            {
                object.put("shop_id", finance.getShop().getShopId());
            }
            object.put("removed", (finance.isRemoved() ? 1 : 0));
            // Voice name and length are sent together, and only when a name exists.
            if (!StringUtil.isEmpty(finance.getVoiceName()))
            {
                object.put("voice_name", finance.getVoiceName());
                object.put("voice_length", finance.getVoiceLength());
            }
            jsonArray.put(object);
        }
        return jsonArray;
    }

    @Override
    public void setResult(String data)
            throws Exception
    {
        LogUtil.d("finance", data);
        // The body must be a JSON object. A missing or null "create" or "update" key leaves that
        // array empty, so the matching loop below does nothing.
        JSONObject obj = new JSONObject(data);
        JSONArray createArray = new JSONArray();
        JSONArray updateArray = new JSONArray();
        if (!obj.isNull("create"))
        {
            createArray = obj.getJSONArray("create");
        }
        if (!obj.isNull("update"))
        {
            updateArray = obj.getJSONArray("update");
        }
        //未上传公开数据错误
        boolean noUploadPublicFinance=obj.isNull("4")?false:true;
        
        // The flag set just above is true whenever the response has a non-null "4" key; it affects
        // both matching loops and the toast at the end.
        if (createFianceList != null)
        {
            // Each local record is compared against every returned item. A record with no matching
            // _id gets no server id and its local row is not rewritten.
            for (int i = 0; i < createFianceList.size(); i++)
            {
                Finance finance = createFianceList.get(i);
                for (int j = 0; j < createArray.length(); j++)
                {
                    JSONObject item = createArray.getJSONObject(j);
                    if (!item.isNull("_id"))
                    {
                        long _id = item.getLong("_id");
                        if (_id == finance.getLocalId())
                        {
                            if (!item.isNull("finance_id"))
                                finance.setId(item.getLong("finance_id"));
                            if (!item.isNull(TIMESTAMP))
                                finance.setLastTimestamp(item.getLong(TIMESTAMP));
                            count++;
                            // The stored row is read by local id before the save, and then passed
                            // to update along with the changed record.
                            Finance oldFinance = financeProvider.queryFinance(finance
                                    .getLocalId());
                            //未上传公开数据错误 此处单独处理
                            if(noUploadPublicFinance && finance.getShared()==2){
                                // Shared value 2 is lowered to 0 before saving, so the local row
                                // no longer holds the value the server refused.
                                finance.setShared(0);
                            }
                            financeProvider.update(finance, oldFinance);
                            // Runs after the record has taken its server id, so its comments are
                            // updated against that id.
                            commentsProvider.updateNoServiceIdComment(finance);
                        }
                    }
                }
            }
        }
        if (updateFinaceList != null)
        {
            for (int i = 0; i < updateFinaceList.size(); i++)
            {
                Finance finance = updateFinaceList.get(i);
                for (int j = 0; j < updateArray.length(); j++)
                {
                    JSONObject item = updateArray.getJSONObject(j);
                    if (!item.isNull("finance_id"))
                    {
                        long id = item.getLong("finance_id");
                        if (id == finance.getId())
                        {   if (!item.isNull(TIMESTAMP))
                                finance.setLastTimestamp(item.getLong(TIMESTAMP));
                            // Clearing the mask before the save means getFinanceListForUpdate will
                            // skip this record on the next upload.
                            finance.setUpdateBit(0);
                            //未上传公开数据错误 此处单独处理
                            if(noUploadPublicFinance && finance.getShared()==2){
                                finance.setShared(0);
                            }
                            Finance oldFinance = financeProvider.queryFinance(finance
                                    .getLocalId());
                            financeProvider.update(finance, oldFinance);
                            count++;
                        }
                    }
                }
            }
        }
        // This increment runs even when nothing matched, so count is at least 1 after any
        // response.
        count++;
        if(noUploadPublicFinance){
            // Posting to a handler on the main looper runs the toast on the main thread, which the
            // toast needs to show.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(PiApplication.mContext, R.string.user_block_public, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
