package com.zalvidor.emdk.xml;

import org.w3c.dom.Node;

/**
 * Represents a <i>Parm</i> from an XML profile. Each <i>Parm</i> contains the name=value pair that represents
 * properties/elements from an XML document, and an optional description.
 *
 * A document <i>Parm</i> does not know how to validate itself, parse itself, merely how to <i>resolve</i>
 * itself, i.e., provide a printable name/value
 */
public class Parm {
    final XmlWriter reader;
	String name;    // name of the node
	private String value;   // value
	private String desc;    // description
	private boolean hasDesc;
	private boolean raw;
	private boolean useDesc;
	int index; // invocation index
	
	/**
	 * Creates a parm object from the specified XML node and xml reader object.
	 * If the node is a parm, its name, value, description and flags are read from it;
	 * otherwise the parm is left empty.
	 *
	 * @param node
	 * @param xmlReader
	 */
	public Parm(XmlWriter xmlReader, Node node) {
	    this.reader = xmlReader;
        this.index=0;

		try {
			if(xmlReader.xmlDocument.isParameter(node)) {
                this.name = xmlReader.xmlDocument.parameterName(node);
                this.value = xmlReader.xmlDocument.parameterValue(node);

                this.hasDesc = xmlReader.xmlDocument.hasDescription(node);

                this.useDesc = xmlReader.xmlDocument.useDesc(node);

                if ((this.hasDesc == true) || (this.useDesc == true)) {
                    Node descNode = node.getAttributes().getNamedItem("desc");
                    this.desc = descNode == null ? null : descNode.getNodeValue();
                }
                raw = xmlReader.xmlDocument.isRaw(node);
			}
			else {
			    this.name = "";
                this.value = "";
                this.hasDesc = false;
                this.desc = "";
                this.raw = false;
                this.useDesc = false;
			}
		} catch(Exception ex) {
			ex.getMessage();
		}
	}

	/**
	 * Resolves a <i>Parm</i>. If the <i>Parm</i> name is equal to the input name, the given name and value
	 * (or name and description) are resolved; otherwise this <i>Parm</i> itself is resolved.
	 *
	 * @param name The xml profile name of the node to process
	 * @param parmName The name to check in the profile with the name of the input parm
	 * @param parmValue The value to check in the profile with the value of the input parm
	 * @return the resolved text, or null on error
	 */
	public String resolve(String name, String parmName, String parmValue) {
		String ret = null;
		try {
	      if(this.name.equals(name)) {
	    	  if (!this.useDesc) {
	    		  ret = XmlDocument.resolveParmWithDesc(name, parmName, parmValue);
	    	  }
	    	  else {
	    		  ret = XmlDocument.resolveParmDesc(name, parmValue);
	    	  }
	    	  
	      }
	      else {
	    	  if(this.raw)
	    		  ret = XmlDocument.resolveRawParm(this.name);
	    	  else
	    		  ret = XmlDocument.resolveParm(this.name, this.value);
	      }
      } catch(Exception ex) {
      }
      
      return ret;
	}

	/**
	 * Sets the invocation index.
	 *
	 * @param i The invocation index
	 */
	public void setIndex(int i) {
		try {
			this.index = i;
		} catch(Exception ex) {
			
		}
	}

	/**
	 * @return <strong><i>true</i></strong> if <i>Parm</i> has a desc, otherwise <strong><i>false</i></strong>
	 */
	public boolean isHasDesc() {
		boolean retval = false;
		try {
			retval = this.hasDesc;
		} catch(Exception ex) {
			
		}
		
		return retval;
	}

	/**
	 * @return <strong><i>true</i></strong> if <i>Parm</i> is a raw parm, otherwise <strong><i>false</i></strong>
	 */
	public boolean isRaw() {
		boolean retval = false;
		try {
			retval = this.raw;
		} catch(Exception ex) {
			
		}
		
		return retval;
	}

    /**
     * @return <strong><i>true</i></strong> if this parm could be resolved using the description attribute.
     */
    public boolean isUseDesc() {
        boolean retval = false;
        try {
            retval = this.useDesc;
        } catch(Exception ex) {

        }
        return retval;
    }

	/**
	 * Resolves this <i>Parm</i> as a raw parm, by its description, or as name=value.
	 * @return the resolved text, or null on error
	 */
	public String resolveValue() {
		String ret = null;

		try {
			if(this.raw && !this.useDesc) {
				ret = XmlDocument.resolveRawParm(this.name);
			}
			else if (!this.raw && this.useDesc) {
				ret = XmlDocument.resolveParmDesc(this.name, this.desc);
			}
			else {
				ret = XmlDocument.resolveParm(this.name, this.value);
			}

		} catch(Exception ex) {
		}
		
		return ret;
	}

	/**
	 * Resolves this <i>Parm</i> with its value and description
	 *
	 * @return <strong><i>String</i></strong>
	 */
	public String resolveWithDesc() {
		String retval = null;
		
		try {
			retval = XmlDocument.resolveParmWithDesc(this.name, this.value, this.desc);
		} catch(Exception ex) {
			
		}

		return retval;
	}

	/**
	 * Resolves this <i>Parm</i> by its description
	 *
	 * @return <strong><i>String</i></strong>
	 */
	public String resolveDescOnly() {
		String retval = null;

		try {
			retval = XmlDocument.resolveParmDesc(this.name, this.desc);
		} catch(Exception ex) {
			
		}
		
		return retval;
	}

	@Override
	public String toString() {
		String retval = null;
		
		try {
			retval = "Parm: name=" + this.name + ", value=" + this.value;

		} catch(Exception ex) {
			
		}
		
		return retval;
	}
}
