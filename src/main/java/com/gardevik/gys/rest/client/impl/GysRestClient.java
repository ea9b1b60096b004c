/*
 * Client for one business API that wraps a shared HMAC REST client. getInstance authenticates that
 * static client with a license path, and every instance then sends its calls through it.
 * uploadFile posts the file keys to get one signed URL per key, then PUTs each file's bytes to its
 * URL in turn and returns the signature list. Every response, including the generic get, post and
 * put calls, is turned into a Result by responseToResult, which reads success, code, data, errorVo
 * and errorMsg from the body.
 */
package com.gardevik.gys.rest.client.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.cloudt.rest.client.RestServiceClient;
import com.gardevik.cloudt.rest.client.data.HmacRestAuthInfo;
import com.gardevik.cloudt.rest.client.data.RestResponseInfo;
import com.gardevik.cloudt.rest.client.exception.AuthenticateException;
import com.gardevik.cloudt.rest.client.exception.InvalidUriException;
import com.gardevik.cloudt.rest.client.exception.NoAuthenticateException;
import com.gardevik.cloudt.rest.client.impl.HmacRestServiceClient;
import com.gardevik.cloudt.rest.client.utils.StringUtils;
import com.gardevik.gys.rest.client.constant.Constants;
import com.gardevik.gys.rest.client.data.PreUploadInfo;
import com.gardevik.gys.rest.client.data.PutSignatureInfo;
import com.gardevik.gys.rest.client.data.Result;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * @Description gys业务相关的RESTful 请求客户端类
 **/
public class GysRestClient {

    private static final String PUT_SIGNATURES_URL = "/api/inspection/v1.0/fs/put-url-signatures";

    /**
     * This static client is shared by every GysRestClient, so all instances use the same
     * authenticated client.
     */
    private static RestServiceClient serviceClient = HmacRestServiceClient.getInstance();

    /**
     * 初始化客户端对象
     *
     * @param licPath 授权文件路径
     * @return 客户端对象
     * @throws AuthenticateException 认证失败
     */
    public static GysRestClient getInstance(String licPath) throws AuthenticateException {
        HmacRestAuthInfo restAuthInfo = new HmacRestAuthInfo();
        restAuthInfo.setLicPath(licPath);
        // Authentication is applied to the shared static client, so instances created earlier also
        // use the client as authenticated by the latest call.
        serviceClient.authenticate(restAuthInfo);
        return new GysRestClient();
    }

    /**
     * 批量文件上传
     *
     * @param moduleName 模块名
     * @param filesMap   key:  identifier  value: fileData
     * @return 成功时返回签名信息列表
     */
    public Result uploadFile(String moduleName, Map<String, byte[]> filesMap) throws InvalidUriException, NoAuthenticateException {
        // Throws IllegalArgumentException for an empty module name or a null or empty map before
        // any request is sent.
        checkRequestParam(moduleName, filesMap);
        Set<String> keys = filesMap.keySet();
        PreUploadInfo preUploadInfo = makePreUploadInfo(moduleName, keys);
        // The path is joined to the root address, and the body is the serialized PreUploadInfo
        // with product type inspection and public set to true.
        RestResponseInfo uploadUrlResult = serviceClient.post(getFullUrl(PUT_SIGNATURES_URL), JSONObject.toJSONString(preUploadInfo));
        // A transport-level failure returns an error Result with the client's message and no data.
        if (!uploadUrlResult.isSuccess()) {
            return responseToResult(uploadUrlResult);
        }
        List<PutSignatureInfo> putSignatureInfoList = successResultToPutSignatureInfoList(uploadUrlResult);
        // With no signatures, the raw body is converted instead, so a server-reported failure
        // reaches the caller as an error Result with its message and error object.
        if (putSignatureInfoList == null || putSignatureInfoList.size() == 0) {
            return responseToResult(uploadUrlResult);
        }
        // Uploads run one at a time in the server's order. The first failed PUT is returned at
        // once, and files uploaded before it are not undone here.
        for (PutSignatureInfo putSignatureInfo : putSignatureInfoList) {
            String key = putSignatureInfo.getKey();
            // If the server returns a key that is not in the map, the bytes looked up here are
            // null.
            byte[] bytes = filesMap.get(key);
            // The signature value is used as the full target URL, so it is not prefixed with the
            // root address.
            Result uploadResult = upload(putSignatureInfo.getValue(), bytes);
            if (!uploadResult.isSuccess()) {
                return uploadResult;
            }
        }
        return makeSuccessResult(putSignatureInfoList);
    }

    private Result makeSuccessResult(List<PutSignatureInfo> signatureInfoVos) {

        return Result.success(signatureInfoVos);
    }

    /**
     * @param restUrl 带签名的上传地址
     * @param file    文件
     **/
    private Result upload(String restUrl, byte[] file) throws InvalidUriException, NoAuthenticateException {
        RestResponseInfo restResponseInfo = serviceClient.put(restUrl, file);
        return responseToResult(restResponseInfo);
    }

    private String getFullUrl(String restUrl) {
        // The root address and path are joined with no separator, so restUrl must start with a
        // slash, as PUT_SIGNATURES_URL does.
        return serviceClient.getRestRootAddress() + restUrl;
    }

    /**
     * 执行post请求,
     *
     * @param restUrl     实际请求地址
     * @param data        数据
     * @param contentType 请求数据的格式
     * @return 返回服务器响应信息
     * @throws InvalidUriException  无效的URL
     * @throws NoAuthenticateException     没有认证
     */
    public Result post(String restUrl, String data, String contentType) throws InvalidUriException, NoAuthenticateException {
        // Each public call takes a path relative to the root address and gets back a Result built
        // by responseToResult.
        RestResponseInfo restResponseInfo = serviceClient.post(getFullUrl(restUrl), data, contentType);
        return responseToResult(restResponseInfo);
    }

    /**
     * 执行post请求,
     *
     * @param restUrl 实际请求地址
     * @param data    数据
     * @return 返回服务器响应信息
     * @throws InvalidUriException  无效的URL
     * @throws NoAuthenticateException     没有认证
     */
    public Result post(String restUrl, String data) throws InvalidUriException, NoAuthenticateException {
        RestResponseInfo restResponseInfo = serviceClient.post(getFullUrl(restUrl), data);
        return responseToResult(restResponseInfo);
    }

    /**
     * 执行put请求,
     *
     * @param restUrl     实际请求地址
     * @param data        数据
     * @param contentType 请求数据的格式
     * @return 返回服务器响应信息
     * @throws InvalidUriException  无效的URL
     * @throws NoAuthenticateException     没有认证
     */
    public Result put(String restUrl, String data, String contentType) throws InvalidUriException, NoAuthenticateException {
        RestResponseInfo restResponseInfo = serviceClient.put(getFullUrl(restUrl), data, contentType);
        return responseToResult(restResponseInfo);
    }

    /**
     * 执行put请求,
     *
     * @param restUrl 实际请求地址
     * @param data    数据
     * @return 返回服务器响应信息
     * @throws InvalidUriException  无效的URL
     * @throws NoAuthenticateException     没有认证
     */
    public Result put(String restUrl, String data) throws InvalidUriException, NoAuthenticateException {
        RestResponseInfo restResponseInfo = serviceClient.put(getFullUrl(restUrl), data);
        return responseToResult(restResponseInfo);
    }

    /**
     * 执行get请求,
     *
     * @param restUrl 实际请求地址
     * @return 返回服务器响应信息
     * @throws InvalidUriException  无效的URL
     * @throws NoAuthenticateException     没有认证
     */
    public Result get(String restUrl) throws InvalidUriException, NoAuthenticateException {
        RestResponseInfo restResponseInfo = serviceClient.get(getFullUrl(restUrl));
        return responseToResult(restResponseInfo);
    }

    private void checkRequestParam(String moduleName, Map<String, byte[]> files) {
        if (StringUtils.isEmpty(moduleName)) {
            throw new IllegalArgumentException("moduleName cannot be empty ");
        }
        // A null or empty map is rejected so that no signature request is sent with no keys.
        if (files == null || files.size() == 0) {
            throw new IllegalArgumentException("files cannot be empty");
        }
    }

    private PreUploadInfo makePreUploadInfo(String moduleName, Set<String> keys) {
        PreUploadInfo preUploadInfo = new PreUploadInfo();
        preUploadInfo.setModuleName(moduleName);
        preUploadInfo.setProductType(Constants.INSPECTION);
        preUploadInfo.setKeys(keys);
        preUploadInfo.setPublic(true);
        return preUploadInfo;
    }

    /**
     * Returns an empty list when the body parses to null or its success flag is false, or, without
     * that flag, its code is not 200. Otherwise returns data.signatures parsed as PutSignatureInfo.
     */
    private List<PutSignatureInfo> successResultToPutSignatureInfoList(RestResponseInfo uploadUrlResult) {
        String stringContent = uploadUrlResult.getStringContent();
        JSONObject jsonObject = JSON.parseObject(stringContent);
        Boolean success = jsonObject == null ? null : jsonObject.getBoolean(Constants.SUCCESS);
        // For example, {"code":200} passes because the code is used when there is no flag, while
        // {"success":false,"code":200} returns empty because the flag wins.
        if (jsonObject == null || !(success != null ? success : Integer.valueOf(200).equals(jsonObject.getInteger(Constants.CODE)))) {
            return Collections.emptyList();
        }
        // The body is parsed again by key. Data is turned back into JSON text, and its signatures
        // array is pulled from that text.
        String dataString = keyGetJsonString(stringContent, Constants.DATA);
        String signaturesJS = keyGetJsonString(dataString, Constants.SIGNATURES);
        // Each array element is mapped onto PutSignatureInfo, whose key and value uploadFile uses
        // as file identifier and signed URL.
        return JSONObject.parseArray(signaturesJS, PutSignatureInfo.class);
    }

    /**
     * Re-serializes the value under the key to JSON text so the next level can be parsed as a
     * string.
     */
    private static String keyGetJsonString(String string, String key) {
        JSONObject jsonObject = JSONObject.parseObject(string);
        Object data = jsonObject.get(key);
        return JSONObject.toJSONString(data);
    }

    private Result responseToResult(RestResponseInfo restResponseInfo) {
        if (!restResponseInfo.isSuccess()) {
            return Result.error(restResponseInfo.getErrorMessage());
        }
        String stringContent = restResponseInfo.getStringContent();
        // A successful response with an empty body becomes a success with no data and is not
        // parsed.
        if (StringUtils.isEmpty(stringContent) && restResponseInfo.isSuccess()) {
            return Result.success();
        }
        JSONObject resultJsonObject = JSON.parseObject(stringContent);
        Boolean success = resultJsonObject.getBoolean(Constants.SUCCESS);
        Integer code = resultJsonObject.getInteger(Constants.CODE);
        Object data = resultJsonObject.get(Constants.DATA);
        Object errorVo = resultJsonObject.get(Constants.ERROR_VO);
        String errorMsg = resultJsonObject.getString(Constants.ERROR_MSG);
        // errMsg is used only when errorMsg is missing or empty.
        if (StringUtils.isEmpty(errorMsg)) {
            errorMsg = resultJsonObject.getString(Constants.ERR_MSG);
        }
        // Data is preferred. The error object is returned as the payload only when data is null.
        Object resultData = data != null ? data : errorVo;
        // An explicit success flag takes priority over the code.
        if (!Objects.isNull(success)) {
            return success ? Result.success(resultData) : Result.error(resultData, errorMsg);
        }
        // A missing code counts as 0, so the result is a failure. For example,
        // {"code":500,"errMsg":"x"} gives error(null, "x"), while {"code":200,"data":[1]} gives
        // success([1]).
        int resultCode = 0;
        if (!Objects.isNull(code)) {
            resultCode = code;
        }
        return (resultCode == 200) ? Result.success(resultData) : Result.error(resultData, errorMsg);
    }
}
