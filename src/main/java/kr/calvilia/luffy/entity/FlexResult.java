package kr.calvilia.luffy.entity;

import java.io.Serializable;

/**
 * Result envelope of the dashboard API, serialised by Gson. resultCode stays 200 unless a call
 * fails, which sets 400 and puts the error text in resultMsg.
 */
public class FlexResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private int resultCode = 200;
    private String resultMsg;
    private Object resultData;

    public int getResultCode() { return resultCode; }
    public void setResultCode(int resultCode) { this.resultCode = resultCode; }
    public String getResultMsg() { return resultMsg; }
    public void setResultMsg(String resultMsg) { this.resultMsg = resultMsg; }
    public Object getResultData() { return resultData; }
    public void setResultData(Object resultData) { this.resultData = resultData; }
}
