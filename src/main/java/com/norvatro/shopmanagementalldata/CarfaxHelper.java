/*
 * Looks up a VIN from a license plate and state. It posts an XML request through XMLUpload to a
 * remote decoding service, then reads the first "vin" element inside a "quickvinplus" child of the
 * response root. Any failure yields an empty string.
 */
package com.norvatro.shopmanagementalldata;

import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CarfaxHelper {

	/**
	 * Returns "" on a network, parse or lookup failure and also when no matching element exists,
	 * so callers can't tell these cases apart.
	 */
	public String DecodeLicense(String License, String State){

		String DecodedVIN = "";

		try{

			XMLUpload xmlUpload = new XMLUpload();

			String XMLRequestText = 
					"<carfax-request>" + 
					"<license-plate>%1$s</license-plate>" +  
					"<state>%2$s</state>" +
					"<product-data-id>YOUR_PRODUCT_DATA_ID</product-data-id>" +
					"<location-id>1</location-id>" +
					"</carfax-request>";

			// The positional placeholders are filled with License and then State, exactly as
			// passed in.
			XMLRequestText = String.format(XMLRequestText, License, State);
			URL UploadURL= new URL("https://quickvin.carfax.com/1");

			String XMLText = xmlUpload.PerformUpload(UploadURL, XMLRequestText);

			// process XML
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			// refuse DTDs and entity expansion where the parser supports it
			try{
				// Not every parser supports this feature. The exception is ignored, and entity
				// expansion is still turned off on the next line.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}catch(ParserConfigurationException pce){
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder(); 
			InputSource inputSource = new InputSource( new StringReader( XMLText ) );
			Document dom = db.parse(inputSource);

			Element docEle = dom.getDocumentElement();
			NodeList nl = docEle.getChildNodes();
			// Only direct children of the root are checked. The vin is then searched for anywhere
			// below the first matching element.
			if (nl != null && nl.getLength() > 0) { 		
				for (int i = 0 ; i < nl.getLength();i++) { 			
					if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element el = (Element)nl.item(i);     					
						if(el.getNodeName().equals("quickvinplus")){
							// If that element has no vin, item(0) is null, the exception is
							// caught, and "" is returned.
							DecodedVIN = el.getElementsByTagName("vin").item(0).getTextContent(); 
							break;
						}
					}
				}	

			}

		}catch(Exception ex){

		}

		return DecodedVIN;

	}

}
