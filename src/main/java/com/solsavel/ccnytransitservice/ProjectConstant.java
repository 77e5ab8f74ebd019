package com.solsavel.ccnytransitservice;

//Project wide constants
public class ProjectConstant 
{
	//--------------------------------------------------
	public static final String  Agency_Name = "ccny";
	//--------------------------------------------------
}
