/*
 * Parses lyric lines of the form "[mm:ss.xx]text" into TimeLrc entries in lrclist, sorted by time.
 * readLRC feeds each line to analyzeLRC, which turns every leading time tag into its own entry
 * carrying the same text. getCharset separately guesses a file's encoding from a byte-order mark
 * or UTF-8 byte patterns, falling back to GBK.
 */
package com.hj.nhkbz.utils;

import com.hj.nhkbz.structure.TimeLrc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class LRCUtils {

	public Vector<TimeLrc> lrclist;


	/**
	 * Each call replaces lrclist, reading stops at the first line ending in "*", and the reader is
	 * left open for the caller. An exception skips the sort.
	 */
	public void readLRC(BufferedReader br) {
		try {
			lrclist = new Vector<TimeLrc>();
			String line;
			while ((line = br.readLine()) != null) {
				if (line.endsWith("*"))
					break;
				analyzeLRC(line);
			}
			Collections.sort(lrclist, new Sort());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * For "[00:12.50][01:03.00]Hi", the tags give 12500 and 63000, and two entries with text "Hi"
	 * are added. Lines not starting with "[" add nothing, and one bad tag drops the whole line.
	 */
	private String analyzeLRC(String line) {

		try {
			String s;

			int length;
			int next;

			s = line;
			next = 0;
			length = 0;
			int openIndex = s.indexOf("[");
			int closeIndex = s.indexOf("]");

			if (openIndex == 0 && closeIndex != -1) {

				// The larger split count is an upper bound on the number of tags (3 in the example
				// above), and the unused slots stay null and are skipped below.
				length = getPossibleTagCount(s);

				Long[] ms = new Long[length];

				ms[0] = timeToLong(s.substring(openIndex + 1, closeIndex));

				if (ms[0] == -1)
					return "";

				next = 1;

				while (openIndex == 0 && closeIndex != -1) {
					s = s.substring(closeIndex + 1);
					openIndex = s.indexOf("[");
					closeIndex = s.indexOf("]");
					if (closeIndex != -1) {
						ms[next] = timeToLong(s.substring(openIndex + 1, closeIndex));
						next++;

						if (ms[next - 1] == -1) {
							return "";
						}
					}
				}

				TimeLrc lrc = new TimeLrc();
				for (int i = 0; i < ms.length; i++) {
					if (ms[i] != null) {
						lrc.setTimePoint(ms[i].intValue());
						lrc.setLrcString(s);
						lrclist.add(lrc);
						lrc = new TimeLrc();
					}

				}
				return s;
			}

		} catch (Exception e) {

			return "";
		}

		return "";
	}

	private int getPossibleTagCount(String line) {

		String[] a = line.split("\\Q[\\E");
		String[] b = line.split("\\Q]\\E");
		if (a.length == 0 && b.length == 0)
			return 1;
		else if (a.length > b.length)
			return a.length;
		else
			return b.length;
	}

	public long timeToLong(String time) {
		long result = -1;
		try {
			String[] s1 = time.split(":");
			int min = Integer.parseInt(s1[0]);
			String[] s2 = s1[1].split("\\.");
			int sec = Integer.parseInt(s2[0]);
			int mill = 0;
			if (s2.length > 1)
				mill = Integer.parseInt(s2[1]);
			// The fraction is taken as hundredths, so "01:03.5" gives 60000 + 3000 + 50 = 63050
			// ms. A missing fraction counts as 0, and any parse failure gives -1.
			result = min * 60 * 1000 + sec * 1000 + mill * 10;

		} catch (Exception e) {
			return -1;
		}
		return result;
	}

	public String getCharset(File file) {
		/*
		 * EF BB BF UTF8 FF FE UTF-16LE FE FF UTF-16BE FF FE 00 00 UTF-16LE FF
		 * FE UTF-16LE FE FF UTF-16BE
		 */
		String charset = "GBK";

		byte[] first3Bytes = new byte[3];
		try (BufferedInputStream bis = new BufferedInputStream(
				new FileInputStream(file))) {
			boolean checked = false;
			bis.mark(0);

			if (bis.read(first3Bytes, 0, 3) == -1) {
				return charset;

			} else if (first3Bytes[0] == (byte) 0xFF
					&& first3Bytes[1] == (byte) 0xFE) {

				charset = "UTF-16LE";
				checked = true;
			} else if (first3Bytes[0] == (byte) 0xFE
					&& first3Bytes[1] == (byte) 0xFF) {

				charset = "UTF-16BE";
				checked = true;
			} else if (first3Bytes[0] == (byte) 0xEF
					&& first3Bytes[1] == (byte) 0xBB
					&& first3Bytes[2] == (byte) 0xBF) {
				charset = "UTF-8";
				checked = true;
			} else {
				charset = "GBK";
				checked = false;
			}

			// Rewinding to the start lets the scan below reread the first bytes when no byte-order
			// mark was found.
			bis.reset();

			// ASCII bytes and valid two-byte sequences are passed over. A byte of 0xF0 or above,
			// or a stray continuation byte, ends the scan as GBK, and the first valid three-byte
			// sequence, such as E3 81 82, selects UTF-8.
			if (!checked) {
				int loc = 0;
				int read;

				while ((read = bis.read()) != -1) {
					loc++;

					if (read >= 0xf0)
						break;

					if (0x80 <= read && read <= 0xbf)
						break;

					if (0xc0 <= read && read <= 0xdf) {
						read = bis.read();
						if (0x80 <= read && read <= 0xbf) // 双字节 (0xc0 - 0xdf)
														// (0x80 - 0xbf)
							continue;
						else
							break;
					} else if (0xe0 <= read && read <= 0xef) {

						read = bis.read();
						if (0x80 <= read && read <= 0xbf) {
							read = bis.read();
							if (0x80 <= read && read <= 0xbf) {
								charset = "UTF-8";
								break;
							}
							else
								break;
						} else
							break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return charset;
	}

	/**
	 * Sorts entries by time point in ascending order; Collections.sort is stable, so entries with
	 * equal times keep their reading order.
	 */
	private class Sort implements Comparator<TimeLrc> {

		public int compare(TimeLrc o1, TimeLrc o2) {
			return sortUp(o1, o2);
		}

		private int sortUp(TimeLrc o1, TimeLrc o2) {

			return (o1.getTimePoint() < o2.getTimePoint() ? -1
					: (o1.getTimePoint() > o2.getTimePoint() ? 1 : 0));
		}

	}

}
