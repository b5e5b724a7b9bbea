package com.hj.nhkbz.structure;

public class Exercise{
	String title;
	String[] option;	
	String explain ;
	/**
	 * -1 means no answer is set, so check fails for every valid index.
	 */
	int correct = -1;
	private int optionNum = 4;
	public Exercise(String title){
		this.title=title;
		// Sized from optionNum at construction (4); setOptionNum makes a new array of its size, so
		// it comes before setOption.
		this.option=new String[optionNum];
	}
	public void setOptionNum(int num){
		optionNum=num;
		option=new String[num];
	}
	public int getOptionNum(){
		return optionNum;
	}
	public String getTitle() {
		return title;
	}
	public String getOption(int index) {
		return option[index];
	}
	public boolean check(int index) {
		return correct == index;
	}
	public String getExplain(){
		return explain;
	}
	public void setExplain(String explain){
		this.explain=explain;
	}
	public void setOption(String option,int index){
		this.option[index]=option;
	}
	public void setAnswer(int correct){
		this.correct=correct;
	}
	public int getAnswer(){
		return correct;
	}
}
