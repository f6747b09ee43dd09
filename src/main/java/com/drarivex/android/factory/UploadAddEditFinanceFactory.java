/*
 * Uploads locally created and edited finance records once their attached files are on the server.
 * handler reads the create and update lists from FinanceProvider, and uploadFinanceFile filters
 * each record through isUpdate into an OperateFinanceList. A non-empty list is posted with
 * EditFinanceApi, and then cached pictures are trimmed. isUpdate uploads a record's pending
 * pictures and voice file, asks the server which pictures it still lacks, and writes the record's
 * picture flags back to the database.
 */
package com.drarivex.android.factory;

import android.content.Context;
import android.util.Log;

import com.drarivex.android.db.FinanceProvider;
import com.drarivex.api.EditFinanceApi;
import com.pi.common.PiApplication;
import com.pi.common.PiCommonSetting;
import com.pi.common.api.CheckUploadFinanceFileApi;
import com.drarivex.api.OperateFinanceList;
import com.pi.common.factory.UploadFileFactory;
import com.pi.common.http.PiUrl;
import com.drarivex.android.model.Finance;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

public class UploadAddEditFinanceFactory
{
    private Context context;
    private FinanceProvider financeProvider;
    /**
     * Both lists are filled at the start of each handler call and must be set before
     * uploadFinanceFile runs.
     */
    private List<Finance> updateFinaceList;
    private List<Finance> createFinanceList;

    public UploadAddEditFinanceFactory(Context context)
    {
        this.context = context;
        financeProvider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
    }

    /**
     * Failures inside the try block of isUpdate only drop that record from the request. Errors
     * from the provider, the edit request or the cleanup reach the caller.
     */
    public void handler() throws Exception
    {
        createFinanceList = financeProvider.getCreateList();
        updateFinaceList = financeProvider.getUpdateList();

        // 上传录入/修改记账，判读是否还有照片
        OperateFinanceList operate = uploadFinanceFile();

        // 上传操作记账
        if (!operate.isEmpty())
        {
            EditFinanceApi editFinanceApi = new EditFinanceApi(context, operate);
            editFinanceApi.handleHttpPost();
        }

        // The cleanup count is five per pending record, so 2 created and 1 edited record give 15.
        // It counts every pending record, including any that isUpdate left out.
        int total = createFinanceList.size() * 5 + updateFinaceList.size() * 5;
        if (total > 0)
            FileUtil.deleteCacheFile(CachePathUtil.getInstance().getPicPath().listFiles(), total, 100);
    }

    private OperateFinanceList uploadFinanceFile() throws Exception
    {
        // 遍历生成 OperateFinanceList
        OperateFinanceList operate = new OperateFinanceList();
        for (int i = 0; i < createFinanceList.size(); i++)
        {
            Finance finance = createFinanceList.get(i);
            if (isUpdate(finance))
                operate.addCreateList(finance);
        }

        for (int i = 0; i < updateFinaceList.size(); i++)
        {
            Finance finance = updateFinaceList.get(i);
            if (isUpdate(finance))
                operate.addUpdateList(finance);
        }
        return operate;
    }

    /**
     * Returns true when the record has no picture names. Otherwise it returns true only if every
     * upload succeeds and the server reports no missing picture. In all other cases it returns
     * false, and the finally block stores the rewritten picture string either way.
     */
    private boolean isUpdate(Finance finance) throws Exception
    {
        if (!StringUtil.isEmpty(finance.getPicNameAll()))
        {
            // 全部图片名
            List<String> noPic = new ArrayList<String>();
            // 待上传的图片名
            List<String> noFile = new ArrayList<String>();
            // 服务器上仍不存在的图片名
            List<String> noExistPic = new ArrayList<String>();
            // 本地缓存中缺失的图片名
            List<String> noSdcardPic = new ArrayList<String>();
            try
            {
                // picNameAll holds name,flag entries separated by semicolons, with flag 0 marking
                // a picture not yet uploaded. For "a.jpg,0;b.jpg,1", noPic becomes [a.jpg, b.jpg]
                // and noFile becomes [a.jpg].
                String[] nameWithBoolean = finance.getPicNameAll().split(";");
                for (int i = 0; i < nameWithBoolean.length; i++)
                {
                    String picName = nameWithBoolean[i];
                    if (!StringUtil.isEmpty(picName))
                    {
                        String[] name = picName.split(",");
                        noPic.add(name[0]);
                        // A missing or non-numeric flag throws and is handled by the catch below.
                        if (!StringUtil.isEmpty(name[0]) && Integer.valueOf(name[1]) == 0)
                            noFile.add(name[0]);
                    }
                }

                // 上传图片
                for (int i = 0; i < nameWithBoolean.length; i++)
                {
                    String picName = nameWithBoolean[i];
                    String[] name = picName.split(",");
                    if (Integer.valueOf(name[1]) == 0)
                    {
                        if (PiCommonSetting.DEV_DEBUG)
                            Log.d(toString(), "\u951f\u8f83\u8fbe\u62f7\u56fe\u7247:" + name[0]);
                        File picPath = CachePathUtil.getInstance().getPicPath();
                        picPath = new File(picPath, FileUtil.formatFileName(name[0]));
                        if (!picPath.exists())
                            noSdcardPic.add(name[0]);
                        int b = new UploadFileFactory(PiUrl.UploadFileUrl.GETCAI_PIC, picPath).upload();
                        // Only a return value of 1 counts as success; any other value aborts the
                        // record through the catch.
                        if (b != 1)
                            // 上传失败
                            throw new HttpException();
                    }
                }

                // Joins the pending names for a single server check, so [a.jpg, c.jpg] gives
                // "a.jpg,c.jpg" once the substring drops the trailing comma.
                String noPicName = "";
                for (String name : noFile)
                {
                    noPicName = noPicName + name + ",";
                }
                if (!StringUtil.isEmpty(noPicName))
                {
                    noPicName = noPicName.substring(0, noPicName.length() - 1);
                    CheckUploadFinanceFileApi checkUploadFinanceFileApi = new CheckUploadFinanceFileApi(noPicName);
                    checkUploadFinanceFileApi.handleHttpGet();
                    // A null result leaves no name counted as missing on the server.
                    noExistPic = (List<String>) checkUploadFinanceFileApi.getResult();

                    // 判断是否还有图片
                    if (noExistPic != null && noExistPic.size() > 0)
                        return false;
                }

                // 上传语音
                if (!StringUtil.isEmpty(finance.getVoiceName()))
                {
                    File file = CachePathUtil.getInstance().getUploadVoiceFile(finance.getVoiceName());
                    if (file.exists())
                    {
                        // 语音文件存在将保存到服务器
                        int b = new UploadFileFactory(PiUrl.UploadFileUrl.VOICE, file).upload();
                        if (b != 1)
                            // 上传失败
                            throw new HttpException();
                    }
                    else
                    {
                        // If the voice file is gone locally, its length becomes 0 and the record
                        // is still uploaded.
                        finance.setVoiceLength(0);
                        finance.setVoiceName(finance.getVoiceName());
                    }
                }
                return true;
            }
            catch (Exception e)
            {
                LogUtil.recordException(toString(), e);
                // 出错时待上传的图片都视为未上传
                noExistPic = noFile;
                return false;
            }
            finally
            {
                // A name keeps flag 0 only if it is in noExistPic and was found in the local
                // cache; otherwise it gets 1. In the example, if the server still lacks a.jpg the
                // string stays "a.jpg,0;b.jpg,1", and if not it becomes "a.jpg,1;b.jpg,1".
                String pics = "";
                for (String picName : noPic)
                {
                    if (noExistPic != null && noExistPic.contains(picName) && !noSdcardPic.contains(picName))
                        pics += picName + "," + Integer.toString(0) + ";";
                    else
                        pics += picName + "," + Integer.toString(1) + ";";
                }
                // 标记Finance的图像名字
                finance.setPicNameAll(pics.substring(0, pics.length() - 1));
                // The stored copy is read by local id and passed to update together with the
                // changed record. This happens whether the record is kept or dropped.
                Finance financeCache = financeProvider.queryFinance(finance.getLocalId());
                // 修改Finance
                financeProvider.update(finance, financeCache);
            }
        }
        return true;
    }
}
