package com.symedex.rweber.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads an XML settings file.  Settings are found by a dotted path of element names below the
 * root element, for example "log.console" or "trains.train".
 */
public class SettingsReader {
    private Element root = null;

    public SettingsReader(String file) {
        try {
            root = new SAXBuilder().build(new File(file)).getRootElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read settings file " + file, e);
        }
    }

    //the trimmed text of the first element at the path, or null if there is none
    public String getSetting(String path) {
        List<Element> elements = getElements(path);
        if (elements.isEmpty()) {
            return null;
        }
        return elements.get(0).getTextTrim();
    }

    public boolean hasSetting(String path) {
        return !getElements(path).isEmpty();
    }

    //every element at the path, in document order
    public List<Element> getElements(String path) {
        List<Element> result = new ArrayList<Element>();
        result.add(root);
        for (String name : path.split("\\.")) {
            List<Element> children = new ArrayList<Element>();
            for (Element parent : result) {
                children.addAll(parent.getChildren(name));
            }
            result = children;
        }
        return result;
    }
}
