/*
 * Generic outcome of a client call, holding a success flag, an error message and a payload. On
 * failure the payload may still carry the server's error object. The static factories return a raw
 * Result, so callers read data without a type check.
 */
package com.gardevik.gys.rest.client.data;

/**
 * @ClassName Result
 **/
public class Result<T> {

    private String errorMessage;

    /**
     * It defaults to false, so a Result built with the no-arg constructor reads as a failure until
     * success is set.
     */
    private boolean success = false;

    private T data;

    public Result() {
    }

    @Override
    public String toString() {
        return "Result{" +
                "errorMessage='" + errorMessage + '\'' +
                ", success=" + success +
                ", data=" + data +
                '}';
    }

    /**
     * Leaves data null. It is used by error(String) and success() when there is no payload.
     */
    private Result(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public Result(boolean success, String errorMessage, T data) {
        this.errorMessage = errorMessage;
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public static Result error(String errorMessage){
        return new Result(Boolean.FALSE, errorMessage);
    }
    public static Result error(Object data, String errorMessage){
        return new Result(Boolean.FALSE, errorMessage, data);
    }

    /**
     * Success results carry an empty string, not null, as their error message.
     */
    public static Result success(){
        return new Result(Boolean.TRUE, "");
    }

    public static Result success(Object data){
        return new Result(Boolean.TRUE, "", data);
    }

}
