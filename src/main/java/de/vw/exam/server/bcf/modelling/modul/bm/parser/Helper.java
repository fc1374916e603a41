package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.shared.common.log.ExamLogger;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Some helper functions used by several BMParser implementations.
 */
public class Helper {
	
	public static final String BUS_TYPE_CAN = "CAN";
	public static final String BUS_TYPE_LIN = "LIN";
	public static final String BUS_TYPE_MOST = "MOST";
	public static final String BUS_TYPE_FIBEX = "FLEXRAY";
	public static final String BUS_TYPE_ETHERNET = "ETHERNET";

	private Helper() {
		// no members
	}

	/**
	 * Verifies if the given string is a numerical value and returns the 
	 * result as boolean value.
	 * 
	 * @param aValue The String to verify.
	 * @return True, if the given string represents a numerical value, 
	 * 			false otherwise.
	 */
	public static boolean isDouble(String aValue) {
		boolean isDouble = false;
		if (aValue != null) {
			try  {  
				// A null value returns false without a warning. Anything Double.parseDouble
				// accepts counts as a number, including "NaN", "Infinity", "1e3" or a value with
				// surrounding spaces.
				Double.parseDouble(aValue);
				isDouble = true;
			}  
			catch(NumberFormatException e) {
				String msg = "Value " + aValue + " is not a number.";
				ExamLogger logger = ExamLogger.getLogger(Helper.class);
				logger.warn(LogCode.BASE_MODUL_BM, msg);
			}
		}
		return isDouble;
	}

	/**
	 * Verifies if the given string is a number and returns the 
	 * result as boolean value.
	 * 
	 * @param aValue The String to verify.
	 * @return True, if the given string represents a number, 
	 * 			false otherwise.
	 */
	public static boolean isNumber(String aValue) {
		boolean isNumber = false;
		if (aValue != null) {
			try  {  
				// Only plain decimal integers within the long range pass. "1.0", "0x1F" or a value
				// larger than a long return false and log a warning.
				Long.parseLong(aValue);
				isNumber = true;
			}
			catch(NumberFormatException e) {
				String msg = "Value " + aValue + " is not a number.";
				ExamLogger logger = ExamLogger.getLogger(Helper.class);
				logger.warn(LogCode.BASE_MODUL_BM, msg);				
			}
		}
		return isNumber;
	}
	
	/**
	 * Converts a hex string starting with 0x or 0X into its decimal representation.
	 * Other strings are returned unchanged.
	 */
	public static String hexStringToDecimalString(final String aHexValue){
		String retVal = aHexValue;
		// The value must not be null. "0x1A" gives "26". The digits are parsed as an int, so a
		// bare "0x" or a value above 0x7FFFFFFF throws NumberFormatException to the caller.
		if(aHexValue.startsWith("0x")){
			retVal = aHexValue.replaceFirst("0x", "");
			int intValue = Integer.parseInt(retVal, 16);
			retVal = String.valueOf(intValue);
		}
		else if(aHexValue.startsWith("0X")){
			retVal = aHexValue.replaceFirst("0X", "");
			int intValue = Integer.parseInt(retVal, 16);
			retVal = String.valueOf(intValue);
		}
		return retVal;
		
	}
	
	/**
	 * Checks if name fits to naming conventions of EXAM. 
	 * If name doesn't match, name is changed (specialcharacter).  
	 * If name can't be changed __Invalid__ is returned.
	 * 
	 * @param kindOfName Type of name, e.g. "Param", "Signal" ...
	 * @param name The name to be checked
	 * @param specialCharcterDoc Document holding the special character mappings
	 * @return name changed name without special characters
	 */	
	public static String checkNameAndReplaceSpecialCharacter(final String kindOfName, final String name, Document specialCharcterDoc) {
		String returnName = name;
		// A name that already meets the convention is returned unchanged, with no warning.
		boolean match = checkName(kindOfName, name);
		if (match) {
			return returnName;
		}
		//Try correct name, ffs name with special character
		String correctedName = correctName(kindOfName, name, specialCharcterDoc); 
		match = checkName(kindOfName, correctedName);
		
		if (!match) {
			// Callers must check for this marker, because it is returned instead of a usable name.
			returnName = "__Invalid__";
		} else {
			String msg = kindOfName + " " + name + " has been changed to " + correctedName;
			ExamLogger logger = ExamLogger.getLogger(Helper.class);
			logger.warn(LogCode.BASE_MODUL_BM, msg);
			returnName = correctedName;
		}
		return returnName;
	}
	  
	/**
	 * Checks if the given Name fits the convention of the given object type.
	 * 
	 * @param kindOfName Type of name, e.g. "Param", "Signal" ...
	 * @param name The name to be checked
	 * @return true == conventions are kept, else false
	 */
	private static boolean checkName(final String kindOfName, final String name) {
		// The kind is matched ignoring case. Kinds not listed below allow a leading digit; the
		// five listed kinds require a leading letter.
		String regex = "[a-zA-Z0-9_]+";
		
		if (kindOfName.equalsIgnoreCase("Node")) {
			//0-9
			regex = "[a-zA-Z][a-zA-Z0-9_]*";
		} else if (kindOfName.equalsIgnoreCase("FBlock")) {
			//0-9
			regex = "[a-zA-Z][a-zA-Z0-9_]*";
		} else if (kindOfName.equalsIgnoreCase("TxMessage")) {
			//0-9
			regex = "[a-zA-Z][a-zA-Z0-9_]*";
		} else if (kindOfName.equalsIgnoreCase("Signal")) {
			regex = "[a-zA-Z][a-zA-Z0-9_]*";
		} else if (kindOfName.equalsIgnoreCase("Param")) {
			regex = "[a-zA-Z][a-zA-Z0-9_]*";
		} 
		boolean check = name.matches(regex);
		return check;
	}
	
	/**
	 * Creates a new name based on the old name and the naming conventions.
	 * 
	 * @param kindOfName Type of name, e.g. "Param", "Signal" ...
	 * @param name The name to be checked
	 * @return name changed name without special characters
	 */	
	private static String correctName(final String kindOfName, final String name, Document specialCharcterDoc) {
		String correctedName = replaceSpecialCharacter(name, specialCharcterDoc);
		
		String prefix = ""; 
		if (kindOfName.equalsIgnoreCase("Node")) {
			prefix = "n";
		} else if (kindOfName.equalsIgnoreCase("FBlock")) {
			prefix = "f";
		} else if (kindOfName.equalsIgnoreCase("TxMessage")) {
			prefix = "m";
		} else if (kindOfName.equalsIgnoreCase("Signal")) {
			prefix = "s";
		} else if (kindOfName.equalsIgnoreCase("Param")) {
			prefix = "p";
		}
		// The prefix is added only when the name starts with a digit and contains only allowed
		// characters. For example, Signal "1abc" becomes "s1abc". For unlisted kinds the prefix is
		// empty, so the name is unchanged.
		if (correctedName.matches("[0-9][a-zA-Z0-9_]*")) {
			String msg = correctedName + " starts with a number. A " + kindOfName 
					+ " must not start with a number. The name was changed into "
					+ prefix + correctedName + "";
			ExamLogger logger = ExamLogger.getLogger(Helper.class);
			logger.warn(LogCode.BASE_MODUL_BM, msg);			
			correctedName = prefix + correctedName;
		}
		return correctedName;
	}
	
	
	/**
	 * Replaces the special characters in the name using the mappings of the given document.
	 * @param name The name to be corrected
	 * @param specialCharacterDoc Document holding the special character mappings
	 * @return String new name without special characters
	 * */
	private static String replaceSpecialCharacter(final String name, Document specialCharacterDoc) {
		String correctedName = name; 
		// Without a mapping document, every call logs this warning and returns the name as given.
		if (specialCharacterDoc == null) {
			String msg = "No document for specialCharacter handling defined - names will not be corrected!";
			ExamLogger logger = ExamLogger.getLogger(Helper.class);
			logger.warn(LogCode.BASE_MODUL_BM, msg);			
			return name;
		}
		try {
			List<Element> specialCharacterNodes = XPath.selectNodes(specialCharacterDoc, "//specialChar/specialCharacter");
			if (specialCharacterNodes != null) {
				for(Element specialCharacterNode : specialCharacterNodes){
					String specialCharacter = specialCharacterNode.getAttributeValue("name");
					String mapping = specialCharacterNode.getAttributeValue("mapping");
					// The name attribute is used as a regular expression and the mapping as a
					// replacement string. Mappings are applied in document order, so a later
					// mapping sees the output of earlier ones.
					correctedName = correctedName.replaceAll(specialCharacter, mapping);
				}
			}
		} catch (JDOMException e) {
			ExamLogger logger = ExamLogger.getLogger(Helper.class);
			logger.error(LogCode.BASE_MODUL_BM, e, "replaceSpecialCharacter " + name);	
		}
		return correctedName;
	}
	
}
