/*
 * Uploads locally created or changed finance records to the server in the background. An inner
 * uploader first reads the pending create and update lists from the local database. For each
 * record it posts the photos not yet uploaded, asks the server which files it still lacks, and
 * rewrites the record's photo flags. Only records whose photos are all on the server are kept, and
 * the kept records are posted through EditFinanceApi, which also receives this task. Next, any
 * shop ids that queryNoExistShop returns are fetched and inserted locally; any exception is logged
 * and ends the task with FAILED.
 */
package com.drarivex.android.task;

import android.content.Context;
import android.util.Log;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.database.FinanceProvider;
import com.drarivex.android.database.GetcaiDbHelper;
import com.drarivex.android.database.ShopProvider;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.http.HttpPostResponse;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.api.EditFinanceApi;
import com.drarivex.api.GetShopListApi;
import com.drarivex.api.OperateFinanceList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * 页 面 名：EditFinanceTask.java<br>
 * 页面功能：上传本地新建或更新Finance到服务器<br>
 */

public class EditFinanceTask extends GenericTask {

	/**
	 * Last progress value built; the inner uploader writes this outer field before each publish.
	 */
	private Synchronous synchronous;
	Context context;
	List<Finance> createList;
	List<Finance> updateList;
	GetcaiDbHelper getcaiDb;
	ShopProvider shopProvider;
	FinanceProvider financeProvider;

	/**
	 * The application context must be a GetcaiApplication or the cast throws; both providers share
	 * its database helper.
	 */
	public EditFinanceTask(Context context) {
		this.context = context;
		getcaiDb = ((GetcaiApplication) context.getApplicationContext()).getDbHelper();
		shopProvider = new ShopProvider(getcaiDb);
		financeProvider = new FinanceProvider(getcaiDb);
	}

	@Override
	public TaskResult _doInBackground(TaskParams... params) {

		try {
			// Constructing the uploader already reads the pending create and update lists from the
			// database.
			UploadFileApi uFileApi = new UploadFileApi(context);
			// The returned list holds only records whose photos are confirmed on the server; the
			// rest stay pending locally.
			OperateFinanceList operateList = uFileApi.halder();
			if (!operateList.isEmpty()) {
				synchronous = new Synchronous(3, operateList.size(), 0, 0);
				EditFinanceApi editApi = new EditFinanceApi(operateList, this);
				editApi.halderHttpPost();
			}
			// This runs whether or not any finance was posted; a null or empty id list skips the
			// shop request.
			List<Integer> shopIdList = shopProvider.queryNoExistShop();
			if (shopIdList != null && shopIdList.size() != 0) {
				GetShopListApi mgetShopApi = new GetShopListApi(shopIdList);
				// Unchecked cast of the API result; a null result throws at toString below and the
				// task fails.
				List<Shop> shopList = (List<Shop>) mgetShopApi.getResult();
				Log.e(toString(), shopList.toString());
				for (Shop shop : shopList) {
					shopProvider.insertShop(shop);
				}
			}
			return TaskResult.OK;
		} catch (Exception e) {
			// A failure in the shop step also yields FAILED, even when the finance post had
			// already succeeded.
			LogUtil.recordException(this.toString(), e);
			return TaskResult.FAILED;

		}

	}

	/*
	 * 页面功能：上传图片文件
	 */
	public class UploadFileApi extends HttpPostResponse<String> {
		private Context context;
		FinanceProvider financeProvider;
		List<Finance> createFianceList;
		List<Finance> updateFinaceList;

		/**
		 * Both pending lists are read once here, so halder works on this snapshot. The database
		 * helper comes from the application's static context, not from the passed one.
		 */
		public UploadFileApi(Context context) {

			this.context = context;
			GetcaiApplication getcaiApplication = (GetcaiApplication) GetcaiApplication.mContext.getApplicationContext();
			financeProvider = new FinanceProvider(getcaiApplication.getDbHelper());
			setUrl(GetcaiSettings.GET_CAI_URL.API_FINANCE);
			createFianceList = financeProvider.getCreateList();
			updateFinaceList = financeProvider.getUpdateList();

		}

		/**
		 * Walks created records, then updated ones, publishing a position across both lists. With
		 * 2 created and 3 updated, the second updated record is published as 2+1+1 = 4 of 5. A
		 * record joins the result only when isUpdate returns true.
		 */
		public OperateFinanceList halder() throws Exception {
			OperateFinanceList editList = new OperateFinanceList();
			initHttpCilent();
			for (int i = 0; i < createFianceList.size(); i++) {
				Finance finance = createFianceList.get(i);
				synchronous = new Synchronous(4, createFianceList.size()
						+ updateFinaceList.size(), i + 1, finance.getId());
				doPublishProgress(synchronous);
				if (isUpdate(finance)) {
					editList.addCreateList(finance);
				}
			}
			for (int i = 0; i < updateFinaceList.size(); i++) {
				Finance finance = updateFinaceList.get(i);
				synchronous = new Synchronous(4, createFianceList.size()
						+ updateFinaceList.size(), createFianceList.size() + i
						+ 1, finance.getId());
				doPublishProgress(synchronous);
				if (isUpdate(finance)) {
					editList.addUpdateList(finance);
					Log.e(toString(), "operateList" + finance.getFinancePhoto());

				}
			}
			return editList;

		}

		@Override
		public void halderHttpPost() throws Exception {

		}

		/**
		 * Photo strings are ';'-separated entries of the form 'name,flag', where flag 0 means not
		 * uploaded. Returns true when there is no photo string or the server lists nothing
		 * missing. Returns false after any error or when files are missing. Whenever photos exist,
		 * the rewritten string is saved in the finally block.
		 */
		private boolean isUpdate(Finance finance) throws Exception {
			if (!StringUtil.IsEmpty(finance.getFinancePhoto())) {
				List<String> imageNameList = new ArrayList<String>();
				List<String> fileNoExistList = new ArrayList<String>();
				List<String> noUploadImageNameList = new ArrayList<String>();
				boolean uploadFailed = false;

				try {
					String uploadUrl = GetcaiSettings.GET_CAI_URL.API_IMAGE;
					httpPost = new HttpPost(uploadUrl);
					String[] photoArray = finance.getFinancePhoto().split(";");
					for (int i = 0; i < photoArray.length; i++) {
						String photoStr = photoArray[i];
						if (!StringUtil.IsEmpty(photoStr)) {
							String[] name = photoStr.split(",");
							// Every non-empty entry's name is kept, so the rewritten string covers
							// uploaded and pending photos alike.
							imageNameList.add(name[0]);
							if (!StringUtil.IsEmpty(name[0])) {
								// 未上传图片
								if (Integer.valueOf(name[1]) == 0) {
									noUploadImageNameList.add(name[0]);
								}
							}

						}
					}

					for (int i = 0; i < photoArray.length; i++) {
						String photoStr = photoArray[i];
						String[] name = photoStr.split(",");

						// 未上传图片
						if (Integer.valueOf(name[1]) == 0) {
							Log.e(toString(), "上传图片:" + name[0]);
							// A fresh client is prepared for each file while the same HttpPost
							// object is reused.
							initHttpCilent();
							HttpEntity httpEntity = getHttpEntity(name[0]);
							httpPost.setEntity(httpEntity);
							HttpResponse respones = httpClient.execute(httpPost);
							int code = respones.getStatusLine().getStatusCode();
							Log.e(toString(), "Code:" + Integer.toString(code));

						}

					}
					// CheckFile
					StringBuffer sBuffer = new StringBuffer();
					// Joins pending names with commas, e.g. a and b give 'a,b,'; the trailing
					// comma is cut before the list goes into the check URL.
					for (String noUploadPhoto : noUploadImageNameList) {
						sBuffer.append(noUploadPhoto).append(",");
					}
					String noUploadPhotoName = sBuffer.toString();
					if (!StringUtil.IsEmpty(noUploadPhotoName)) {
						uploadUrl = new StringBuilder(
								GetcaiSettings.GET_CAI_URL.API_IMAGE).append(
								GetcaiSettings.GET_CAI_URL.GET_REF_NAME).append(
								noUploadPhotoName.substring(0,
										noUploadPhotoName.length() - 1)).toString();
						Log.e(toString(), "uploadUrl:" + uploadUrl);
						CheckFile mCheckFile = new CheckFile(uploadUrl);
						// 获取未上传到图片名列表
						fileNoExistList = mCheckFile.getFileNoExistList();
						Log.e(toString(), "fileNoExistList:" + fileNoExistList);

					}

				} catch (Exception e) {
					LogUtil.recordException(this.toString(), e);
					// 出错时所有未上传图片仍标记为未上传
					fileNoExistList = noUploadImageNameList;
					// This flag forces a false result even if the error happened after the check
					// returned an empty list.
					uploadFailed = true;

				} finally {

					// 更新上传photoname
					String newPhotoName = "";
					for (String photoNmae : imageNameList) {
						if (!fileNoExistList.contains(photoNmae)) {
							newPhotoName = new StringBuilder(newPhotoName)
									.append(photoNmae).append(",")
									.append(Integer.toString(1)).append(";")
									.toString();
						} else {
							newPhotoName = new StringBuilder(newPhotoName)
									.append(photoNmae).append(",")
									.append(Integer.toString(0)).append(";")
									.toString();
						}

					}
					finance.setFinancePhoto(newPhotoName);
					financeProvider.update(finance);
					Log.e(toString(), "newPhotoName" + finance.getFinancePhoto());
				}

				if (uploadFailed) {
					return false;
				}
				// Missing files keep the record out of the edit list until a later run uploads
				// them.
				if (fileNoExistList != null && fileNoExistList.size() > 0) {
					return false;
				} else {

					return true;
				}
			} else {
				// 本地没有图片
				return true;
			}

		}

		@Override
		public HttpEntity getHttpEntity(String params) throws Exception {
			MultipartEntity mpEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			ContentBody cbCsrfToken = new StringBody(
					GetcaiApplication.persistentCookieStore.getToken());
			ContentBody csrfToken = new StringBody(
					GetcaiApplication.persistentCookieStore.getToken());
			mpEntity.addPart("csrfmiddlewaretoken", csrfToken);

			String filePath = new StringBuilder(String.valueOf(SavePathUtil.getInstance()
					.getImagePath())).append(params).append(".jpg").toString();

			File imgFile = new File(filePath);
			ContentBody cbFile = new FileBody(imgFile);
			mpEntity.addPart("file", cbFile);
			return mpEntity;

		}

		/**
		 * GET to the check URL; the JSON field 'not_exists' is a comma-separated list of names the
		 * server lacks.
		 */
		class CheckFile extends HttpGetResponse {

			List<String> fileNoExistList;

			CheckFile(String getUrl) {
				setUrl(getUrl);
			}

			/**
			 * Sends the request on every call and returns the list parsed from that response.
			 */
			public List<String> getFileNoExistList() throws Exception {
				handleHttpGet();
				return fileNoExistList;
			}

			@Override
			public void handleHttpGet() throws Exception {
				String content = getContent();
				fileNoExistList = new ArrayList<String>();
				// Empty content leaves an empty list, which isUpdate reads as every file present.
				if (!StringUtil.IsEmpty(content)) {
					JSONObject jsonObject = new JSONObject(content);
					// getString throws if the key is absent, which isUpdate treats as an upload
					// failure.
					String noExist = jsonObject.getString("not_exists");
					String[] noExistStrings = noExist.split(",");
					for (String exist : noExistStrings) {
						if (!StringUtil.IsEmpty(exist)) {
							fileNoExistList.add(exist);
						}

					}

				}

			}

			@Override
			public String getReponseValue(HttpResponse response)
					throws Exception {
				HttpEntity entity = response.getEntity();
				return getEntityString(response, entity);

			}

		}
	}
}
