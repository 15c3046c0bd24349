/*
 * Builds a SOAP 1.1 request with a single "message" property, sends it through
 * AndroidHttpTransport to the address returned by HttpRequstData.redirect, and returns the
 * response body text, or null when there is no response.
 */
package com.garrivik.webserivce;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

import com.garrivik.http.HttpRequstData;
import org.xmlpull.v1.XmlPullParserException;

public class wbRequestData 
{
	private String getRequestData() throws IOException, XmlPullParserException
	{
		//服务名称空间
		String serviceNameSpace = "http://api.map.baidu.com/";
		//服务名称空间及名称
		String serivceSerivceNameSpace = "http://api.map.baidu.com/SEARCHTAXI";
		final String METHOD_NAME = "SEARCHTAXI";
		//服务IP地址
		final String URL = "http://service.example:/services/CFBService/SystemService";
		//创建WebService的一个名称空间对象
		SoapObject request = new SoapObject(serviceNameSpace, METHOD_NAME);
		//添加请求参数
		request.addProperty("message", "android client");
		//根据服务版本适用不同的版本
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// envelope.dotNet = true makes ksoap2 serialize in the style .NET services expect.
		envelope.bodyOut = request;
		envelope.dotNet = true;
		//定义一个HTTP发送接口对象
		AndroidHttpTransport ht = new AndroidHttpTransport(HttpRequstData.redirect(URL));
		//发送方法名称给服务服务器
		ht.call(serivceSerivceNameSpace, envelope);
		//服务器返回信息
		Object bodyout = envelope.getResponse();
		// When getResponse() is non-null, returns the text of the whole bodyIn object, not only
		// the response value.
		return bodyout!=null? envelope.bodyIn.toString():null;
	}
}
