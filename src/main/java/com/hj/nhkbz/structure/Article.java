/*
 * Loads one lesson, chosen by ConstantData.position, from the current book's resource folder. The
 * constructor first records which audio files exist for each content kind and counts them in
 * ConstantData.audioNum, then reads the lesson's data file line by line. A line that matches a
 * kind's header hands the same reader to that kind's parser, which consumes lines up to the
 * section's "*", so the outer loop resumes after it. Results are kept in arrays indexed by kind,
 * and entries stay null for kinds the file lacks.
 */
package com.hj.nhkbz.structure;

import com.hj.nhkbz.utils.AES;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.LRCUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

public class Article{

	/**
	 * Filled only for kinds whose PARAMETERS_NUM is 3.
	 */
	public Vector<TimeLrc>[] lrclists;
	private String[] mp3urls;
	private StringBuilder[] texts;
	private StringBuilder[] shuangyus;
	private LRCUtils lrcUtils;
	private LinkedList<Exercise> exercises;
	public Article() throws FileNotFoundException, IOException {
		ConstantData.audioNum=0;
		mp3urls=new String[ConstantData.PARAMETERS_LE];
		texts=new StringBuilder[ConstantData.PARAMETERS_LE];
		shuangyus=new StringBuilder[ConstantData.PARAMETERS_LE];
		lrclists=new Vector[ConstantData.PARAMETERS_LE];
		exercises=new LinkedList<Exercise>();
		for(int i=0;i<ConstantData.PARAMETERS_LE;i++){
			// Audio for kind i is named by the 1-based lesson number and the kind's English name,
			// with the .hjmp3 extension.
			String path=ConstantData.bookResourcePath+"/"+(ConstantData.position+1)+"_"+ConstantData.PARAMETERS_EN[i]+".hjmp3";
			if(new File(path).exists()){
				mp3urls[i]=path;
				ConstantData.audioNum++;
			}
			else mp3urls[i]=null;
		}
		// When no reader is returned (missing or undecryptable file) the lesson counts as damaged.
		BufferedReader in=AES.readBr(ConstantData.bookResourcePath+"/"+(ConstantData.position+1)+".dat");
		if(in==null) throw new FileNotFoundException(ConstantData.bookResourcePath);
		else
		{
			String line;
			while ((line = in.readLine()) != null){
				for(int i=0;i<ConstantData.PARAMETERS_LE;i++){
					if(line.trim().equals(ConstantData.PARAMETERS[i])){
						// PARAMETERS_NUM picks the parser: 1 plain text, 2 paired lines, 3 LRC
						// lines, 4 exercises.
						if(ConstantData.PARAMETERS_NUM[i]==1){
							texts[i]=new StringBuilder("");
							readText(in,texts[i]);
						}else if(ConstantData.PARAMETERS_NUM[i]==2){
							shuangyus[i]=new StringBuilder("");
							readShuangyu(in,shuangyus[i]);
						}else if(ConstantData.PARAMETERS_NUM[i]==3){
							lrcUtils=new LRCUtils();
							lrcUtils.readLRC(in);
							lrclists[i]=lrcUtils.lrclist;
						}else if(ConstantData.PARAMETERS_NUM[i]==4){					
							readExercise(in);
						}
					}
				}
			}
			in.close();
		}
	}
	public void readShuangyu(BufferedReader in,StringBuilder shuangyu){
		try {
			String line;
			int i=1,j=1;
			while ((line = in.readLine()) != null){
				if(line.trim().equals("*")) return;
				if(line.trim().equals("")) continue;
				// Non-blank lines alternate between a numbered first line and its partner, so
				// lines A, B, C, D give a numbered A, a plain B, a numbered C and a plain D, each
				// wrapped in newlines.
				if(i==1) {
					shuangyu.append("\n"+(j++)+". "+line+"\n");
					i=0;
				}else {
					shuangyu.append("\n"+line+"\n");
					i=1;
				}
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void readText(BufferedReader in,StringBuilder text){
		try {
			String line;
			while ((line = in.readLine()) != null){
				if(line.trim().equals("*")) return;
				text.append(line+"\n");
			}
		}catch (IOException e){
			e.printStackTrace();
		}
	}
	public void readExercise(BufferedReader in){
		try {
			String line;
			while ((line = in.readLine()) != null){
				if(line.trim().equals("*")) return;
				// An exercise block is a title line starting with "@", an options line split on
				// "|", the 1-based number of the correct option and an explanation line; any other
				// lines are skipped.
				if(line.trim().length()>1&&line.startsWith("@")){
					Exercise exercise = new Exercise(line.substring(1));
					line=in.readLine();
					String options[] =line.split("\\|");
					line=in.readLine();
					int answer=Integer.parseInt(line.trim());
					// The exercise screen has four option rows, so wrong options past the fourth
					// are left out.
					int optionNum=Math.min(options.length, 4);
					int r = (int) (Math.random() * optionNum);
					exercise.setOptionNum(optionNum);
					exercise.setOption(options[answer-1], r);
					// Puts the correct option at random slot r and fills the other slots in order,
					// skipping it; for example, options a, b, c with answer 2 and r 0 give b, a,
					// c, and the stored answer becomes 0.
					int k =0;
					for(int i = 0; i<optionNum; i++){
						if(i!=r){
							if(k==answer-1){
								k++;
							} 
							exercise.setOption(options[k], i);
							k++;
						}
					}
					exercise.setAnswer(r);
					exercise.setExplain(in.readLine());
					exercises.add(exercise);
				}
			}
		}catch (IOException e){
			e.printStackTrace();
		}
	
	}
	public String[] getMp3urls() {
		return mp3urls;
	}
	public void setMp3urls(String[] mp3urls) {
		this.mp3urls = mp3urls;
	}
	public StringBuilder[] getTexts() {
		return texts;
	}
	public void setTexts(StringBuilder[] texts) {
		this.texts = texts;
	}
	public StringBuilder[] getShuangyus() {
		return shuangyus;
	}
	public void setShuangyus(StringBuilder[] shuangyus) {
		this.shuangyus = shuangyus;
	}
	public Vector<TimeLrc>[] getLrclists() {
		return lrclists;
	}
	public void setLrclists(Vector<TimeLrc>[] lrclists) {
		this.lrclists = lrclists;
	}
	public void setExercises(LinkedList<Exercise> exercises) {
		this.exercises = exercises;
	}
	public LinkedList<Exercise> getExercise() {
		return exercises;
	}
	
}
