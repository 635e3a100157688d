/*
 * A singleton created on first use, with two numeric helpers: rounding to two decimals and reading
 * digit text as an int.
 */
package com.torrotix.utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Cast
{
	private static Cast uniqueInstance=null;
	public static Cast getInstance()
	{       
		if(uniqueInstance==null)
		{
			uniqueInstance=new Cast();
		}
		return uniqueInstance;
	}
	
	private Cast()
	{
		
	}
	
	public double get2Double(double d)
	{
		// Locale.US keeps '.' as the separator so the text parses back, e.g. 3.14159 becomes
		// "3.14" and then 3.14.
		DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)); //构造方法的字符格式这里如果小数不足2位,会以0补足.
		String formatted = decimalFormat.format(d); //format 返回的是字符串
		return new Double(formatted);
	}
	
	public int string2int(String s)
	{
		// Dots and spaces are dropped rather than rounded, so "1.5" gives 15.
		String digits = s.replace(".", "");
		digits = digits.replace(" ", "");
		return Integer.parseInt(digits);
	}
}
