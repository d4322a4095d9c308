/*
 * Holds three values read from a JSON object by parseJson; a null object leaves them unchanged and
 * missing keys become zero.
 */
package cn.weldalor.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ScoreInfo implements Serializable{
	private long bussId;
	private  long score;
	private int number;
	public long getBussId()
	{
		return bussId;
	}
	public long getScore()
	{
		return score;
	}
	public int getNumber()
	{
		return number;
	}
	
	public void parseJson(JSONObject obj)
	{
		if (obj != null) {
			bussId = obj.optLong("bussid");
			score = obj.optLong("score");
			number = obj.optInt("number");
		}
	}
}
