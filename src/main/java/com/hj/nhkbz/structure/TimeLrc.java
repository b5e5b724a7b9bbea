/*
 * Holds one timed lyric line with its time point, pause length, original text and translation.
 */
package com.hj.nhkbz.structure;

import com.hj.nhkbz.utils.Check;

public class TimeLrc {
	private int sleepTime;
	private int timePoint;
	private String original;
	private String translation;
	public TimeLrc() {
		this.original="";
		this.translation="";
		this.sleepTime=0;
		this.timePoint=0;
	}

	/**
	 * Splits at the first "^" when there is one, so "abc^def" gives "abc" and "def"; otherwise it
	 * splits at the first character that Check.isChinese accepts, and with neither, the whole
	 * string becomes the original and the translation keeps its previous value.
	 */
	public void setLrcString(String lrcString) {
		boolean flag=true;
		int p=lrcString.indexOf("^");
		if(p==-1){
		for (int i = 0; i < lrcString.length(); i++) {
			if (Check.isChinese(lrcString.charAt(i))){
				original= lrcString.substring(0, i);
				if(original.endsWith("^"))
					original=original.substring(0,original.length()-1);
				translation= lrcString.substring(i,lrcString.length());
				flag=false;
				break;
			}
		 }
		}else{
			original=lrcString.substring(0, p);
			translation=lrcString.substring(p+1);
			flag=false;
		}
		if(flag) original= lrcString;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public void setTimePoint(int timePoint) {
		this.timePoint = timePoint;
	}
	public String getOriginal(){
		return original;
	}
	public String getTranslation(){
		return translation;
	}
	public int getSleepTime(){
		return sleepTime;
	}
	public int getTimePoint(){
		return timePoint;
	}

}
