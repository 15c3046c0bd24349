package com.garrivik.bean;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.eldatro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds provinces read from the all_city XML resource. Each readXML call appends to provinces
 * without clearing it, so a second call duplicates every entry.
 */
public class Country {
	public List<Provi> provinces=new ArrayList<Provi>();
	
	public void readXML(Context context)
	{
		XmlResourceParser parser=context.getResources().getXml(R.xml.all_city); //读取xml文件		
		Provi provi=null;
		// On a parse or read error the trace is printed and provinces keeps only the provinces
		// already closed.
		try
		{
			while(parser.getEventType()!=XmlPullParser.END_DOCUMENT)//直到文档末尾结束
			{
			   String nodeName=null;
				nodeName=parser.getName();
				if(parser.getEventType()==XmlPullParser.START_TAG)//判断当前标签类型是否为开始标签
				{
					if(nodeName.equals("province")) //判断标签的名字是否符合要求
					{
						provi=new Provi();
						provi.name=parser.getAttributeValue(null,"name");//返回标签中”name”对应的值，并赋给provi对象。
					}
					else if(nodeName.equals("city"))
					{
						// Each city goes to the province opened most recently.
						provi.citys.add(parser.getAttributeValue(null,"name"));
					}
				}
				else if(parser.getEventType()==XmlPullParser.END_TAG) //当前标签类型是否为结束标签
				{
					if(nodeName.equals("province")) 
					{						
						// A province is added to the list only at its end tag.
						provinces.add(provi);
						provi=null;
					}
				}
				//结束本次循环，继续读取下一个标签
				parser.next();
			}			
		} 
		catch (XmlPullParserException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			parser.close();
		}
		
	}
		
	/**
	 * Non-static inner class, so each Provi needs an enclosing Country.
	 */
	public class Provi
	{
		public String name;
		public List<String> citys=new ArrayList<String>();
	}
}
