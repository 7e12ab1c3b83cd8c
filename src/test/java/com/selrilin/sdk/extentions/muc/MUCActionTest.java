/*
 * Checks that Item.toXML escapes the reason text and the actor's jid attribute. It parses the
 * output with the JDK's DOM parser and reads both values back unchanged.
 */
package com.selrilin.sdk.extentions.muc;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class MUCActionTest {

    @Test
    public void aReasonAndActorWithAmpersandsLessThansAndQuotesAreSentAsTheirText() throws Exception {
        MUCAction.Item item = new MUCAction.Item("none", null);
        item.setReason("刷屏 & <广告> \"链接\"");
        item.setActor("a\"b&c@im.example");
        // A raw ampersand, less-than, or quote inside the attribute makes this parse throw, so the
        // parse itself is part of the check.
        Element parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(item.toXML()))).getDocumentElement();
        assertEquals("刷屏 & <广告> \"链接\"", parsed.getElementsByTagName("reason").item(0).getTextContent());
        assertEquals("a\"b&c@im.example", ((Element) parsed.getElementsByTagName("actor").item(0)).getAttribute("jid"));
    }
}
