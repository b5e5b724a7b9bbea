/*
 * The two series a BookInfo entry can belong to.
 */
package com.hj.nhkbz.structure;

public enum NEJ{
	nhkbz_1,nhkbz_2
}
