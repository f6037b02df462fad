// Stand-in for the agent platform's StartupConfig in toolkit.jar, a whole host program
// that can't be had here: it only reports the jar it was loaded from and the startup file.
package com.tryllian.agent.startup;

import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class StartupConfig
{

    public static void main(String args[])
        throws Exception
    {
        System.out.println("StartupConfig loaded from " + StartupConfig.class.getProtectionDomain().getCodeSource().getLocation());
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(args[0]).getDocumentElement();
        print("", root);
        for(Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if(child instanceof Element)
            {
                print("  ", (Element)child);
            }
        }
    }

    static void print(String indent, Element element)
    {
        StringBuilder line = new StringBuilder(indent).append(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for(int i = 0; i < attributes.getLength(); i++)
        {
            line.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(attributes.item(i).getNodeValue()).append('"');
        }
        System.out.println(line);
    }
}
