package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.server.bcf.modelling.modul.bm.BusMappingImportAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.bm.AutosarParserFactory;
import de.vw.exam.shared.common.bm.BMCANXMLParser;
import de.vw.exam.shared.common.bm.BMFibex200XMLParser;
import de.vw.exam.shared.common.bm.BMFibex310XMLParser;
import de.vw.exam.shared.common.bm.BMLINXMLParser;
import de.vw.exam.shared.common.bm.BMMOSTXMLParser;
import de.vw.exam.shared.common.bm.BMMOSTXMLParserConstructor;
import de.vw.exam.shared.common.bm.FibexParserFactory;
import de.vw.exam.shared.common.util.TempFileUtil;
import de.vw.exam.shared.ws1.basetypes.BusType;
import de.vw.exam.shared.ws1.busmapping.BMPreferencesTO;
import de.vw.exam.shared.ws1.types.FileTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.activation.DataHandler;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.attachments.utils.BAAInputStream;

/**
 * 
 * This class is the public access function for Busmapping parser.<br>
 * It creates the correct parser for the user selected busmapping type.
 *
 */
public class BusmappingParserFactory {

  /**
   * Utility classes has to have a private constructor.
   */
  private BusmappingParserFactory() {
    // nothing to do here
  }
  
  
  /**
   * Creates new BM parsers.
   * <p>
   * Copies the input data to temporary files.
   * 
   * @param busType
   *          Bus type of the parser to create. One of CAN, MOST, FLEXRAY, LIN or NOTAPPLICABLE
   * @param file
   *          file object to parse
   * @param bmPreferences
   *           aux data for BM parser
   * @return BM XML parser
   * @throws IllegalParameterException
   *           if bus type is unknown
   */
  public static IFileParser<?> createParser(final BusType busType, final FileTO file,
      final BMPreferencesTO bmPreferences) {
    File tmpFile = null;
    File tmpFileAttr = null;
    File tmpFileSpecialChars = null;
    File tmpMessageHeader = null;
    File tmpOPTypes = null;
    File tmpTypeSize = null;

    IFileParser<?> result = null;
    try {

      // All six inputs are copied before the bus type is checked, so every bus type gets temp
      // files, even for inputs its parser never receives. A null entry means that input had no
      // DataHandler or arrived as an empty BAAInputStream.
      tmpFile = getTempFile(file);
      tmpFileAttr = getTempFile(bmPreferences.getAttributes());
      tmpFileSpecialChars = getTempFile(bmPreferences.getSpecialCharacters());
      tmpMessageHeader = getTempFile(bmPreferences.getMessageHeader());
      tmpOPTypes = getTempFile(bmPreferences.getOpTypes());
      tmpTypeSize = getTempFile(bmPreferences.getTypeSize());

      // A null busType throws a NullPointerException from the switch itself, before either
      // IllegalParameterException can be raised.
      switch (busType) {
        case CAN:
          final BMCANXMLParser canBmParser =
              new BMCANXMLParser(tmpFile, tmpFileAttr, tmpFileSpecialChars,
                  new ServerParserLogger(CANXMLParser.class));
          result = new CANXMLParser(canBmParser);
          break;
        case LIN:
          final BMLINXMLParser linBmParser =
              new BMLINXMLParser(tmpFile, tmpFileAttr, tmpFileSpecialChars,
                  new ServerParserLogger(LINXMLParser.class));
          result = new LINXMLParser(linBmParser);
          break;
        case MOST:
          final BMMOSTXMLParserConstructor mostBmParserConstructor = new BMMOSTXMLParserConstructor();
          mostBmParserConstructor.setFile(tmpFile);
          mostBmParserConstructor.setLogger(new ServerParserLogger(MOSTXMLParser.class));
          mostBmParserConstructor.setMsgHeaderDocFile(tmpMessageHeader);
          mostBmParserConstructor.setOpTypesDocFile(tmpOPTypes);
          mostBmParserConstructor.setSpecialCharacterDocFile(tmpFileSpecialChars);
          mostBmParserConstructor.setTypeSizeDocFile(tmpTypeSize);
          final BMMOSTXMLParser mostBmParser = new BMMOSTXMLParser(mostBmParserConstructor);
          result = new MOSTXMLParser(mostBmParser);
          break;
        case FLEXRAY:
          // check Fibex version and create selected parser accordingly
          final String fibexVersion =
              FibexParserFactory.getFibexVersion(tmpFile, new ServerParserLogger(
                  FibexParserFactory.class));

          // The version is matched by substring, and "2.0.0" is tested first, so a version text
          // containing both strings gets the 2.0.0 parser.
          if (fibexVersion.contains("2.0.0")) {
            final BMFibex200XMLParser fibex200Delegate = new BMFibex200XMLParser(
                new ServerParserLogger(Fibex200XMLParser.class));
            fibex200Delegate.setFile(tmpFile);
            result = new Fibex200XMLParser(fibex200Delegate);
          }
          else if (fibexVersion.contains("3.1.0")) {
            final BMFibex310XMLParser fibex310Delegate = new BMFibex310XMLParser(
                new ServerParserLogger(Fibex310XMLParser.class));
            fibex310Delegate.setFile(tmpFile);
            result = new Fibex310XMLParser(fibex310Delegate);
          }
          else {
            // This case throws IllegalArgumentException, not IllegalParameterException like the
            // NOTAPPLICABLE and default branches.
            throw new IllegalArgumentException("Unrecognized version for Fibex import: "
                + fibexVersion + ". Import aborted");
          }
          break;
        case NOTAPPLICABLE:
          throw new IllegalParameterException(RejectedOperation.BUSIMPORT,
              "A bus type must be specified");
        default:
          throw new IllegalParameterException(RejectedOperation.BUSIMPORT, "Unknown bus type "
              + busType.getName());
      }
    } finally {
      // The finally block runs on success as well, so every temp file is marked for deletion even
      // when the returned parser was built on it. It is also called with null for inputs that
      // produced no file.
      TempFileUtil.setFileToDelete(tmpFile);
      TempFileUtil.setFileToDelete(tmpFileAttr);
      TempFileUtil.setFileToDelete(tmpFileSpecialChars);
      TempFileUtil.setFileToDelete(tmpMessageHeader);
      TempFileUtil.setFileToDelete(tmpOPTypes);
      TempFileUtil.setFileToDelete(tmpTypeSize);
    }

    return result;
  }
  
  
  /**
   * Creates a parser for an Autosar BCFS 3.2.2 or Autosar BCFS 4.0 XML file
   * <p>
   * Checks the Schema location of input file for valid version and returns an instance
   * of the correct Parser.
   * Also copies the preference data to temporary files.
   *
   * @param file
   *        file object to parse
   * @param bmPreferences
   *        aux data for BM parser
   * @return the autosar parser
   */
  public static IAutosarXmlParser createAutosarParser(final FileTO file, final BMPreferencesTO bmPreferences) {

    File tmpFileAttr = null;
    File tmpFileSpecialChars = null;
    try {

      tmpFileAttr = getTempFile(bmPreferences.getAttributes());
      tmpFileSpecialChars = getTempFile(bmPreferences.getSpecialCharacters());


      // The upload is opened twice, here for the schema and below for parsing. Both rely on
      // getFileContent().getInputStream() starting at the beginning of the archive each time.
      final String schemaLocation = getAutosarSchema(file);
      if (schemaLocation == null) {
        throw new RuntimeException("Could not read schema information from AUTOSAR import file. Import aborted");
      }
      
      try ( final ZipInputStream zipStream = new ZipInputStream(file.getFileContent().getInputStream()) ) {
        
        // create correct parser and return
        // for AUTOSAR BCFS 3.2.2, we have to parse the embedded XML file, so we have to prepare the stream first
        if(schemaLocation.equals("http://autosar.org/3.2.2 AUTOSAR_322.xsd")) {
          // For 3.2.2 the stream is moved to the first entry, the same entry the schema was read
          // from. The 4.0 branch makes no such call.
          zipStream.getNextEntry();
          return new AutosarXml322Parser(zipStream, new ServerParserLogger(AutosarXml322Parser.class));
        }
        // for AUTOSAR BCFS 4.0 however, we can directly parse the stream
        else if(schemaLocation.startsWith("http://autosar.org/schema/r4.0")) {
          return new AutosarXml40Parser(zipStream, new ServerParserLogger(AutosarXml40Parser.class));
        }
        else {
          throw new RuntimeException("Schema not supported: " + schemaLocation);
        }
      }
      
    } catch (final Exception e) {
      // Every failure ends here, including the null-schema and "Schema not supported" cases. All
      // are rethrown with the same generic message, so the specific reason only reaches the log.
      final ServerParserLogger log = new ServerParserLogger(BusmappingParserFactory.class);
      log.error(e.getMessage(), e);
      throw new RuntimeException("Could not read schema information from AUTOSAR import file. Import aborted");
    } 
    finally {
      TempFileUtil.setFileToDelete(tmpFileAttr);
      TempFileUtil.setFileToDelete(tmpFileSpecialChars);
    }
  }
  
  
  /**
   * Reads the schema location from the given AUTOSAR xml file.
   * 
   * @param autosarFile is the upladed AUTOSAR file
   * @return the schema path, or null if the archive contains no entry
   */
  private static String getAutosarSchema(final FileTO autosarFile) throws XMLStreamException, IOException {
    
    // Only the first entry of the archive is inspected. Returning null for an empty archive lets
    // the caller report the missing schema.
    final ZipInputStream zipStream = new ZipInputStream(autosarFile.getFileContent().getInputStream());
    
    // the schema is read from the first entry of the archive
    final ZipEntry firstFile = zipStream.getNextEntry();
    if(firstFile == null) {
      return null;
    }
    final String schema = AutosarParserFactory.getAutosarSchema(zipStream, new ServerParserLogger(AutosarParserFactory.class));
    return schema;
  }

  /**
   * Copies the input data to a temporary file.
   * 
   * @param fileToCopy
   *          the {@link FileTO} instance containing the file input data
   * @return temporary file, or null if there is no content
   */
  private static File getTempFile(final FileTO fileToCopy) {
    final DataHandler dataHandler = fileToCopy.getFileContent();
    if (dataHandler == null) {
      return null;
    }
    File tmpFile = null;
    try (final InputStream is = dataHandler.getInputStream()) {
      // an empty BAAInputStream means that no file content was sent
      if (is instanceof BAAInputStream) {
        if (((BAAInputStream) is).available() <= 0) {
          return null;
        }
      }
      tmpFile = TempFileUtil.getTempFile();
      try (final OutputStream os = new FileOutputStream(tmpFile)) {
        // The copy runs in 4096-byte chunks until read returns -1. For example, 10000 bytes are
        // written as 4096, 4096 and 1808.
        byte[] b = new byte[4096];
        int nbytes = is.read(b);
        while (nbytes != -1) {
          os.write(b, 0, nbytes);
          nbytes = is.read(b);
        }
      }
    }
    catch (final Exception e) {
      // tmpFile is still null if the failure came before TempFileUtil.getTempFile. Every failure
      // is turned into a ServerInternalErrorException carrying the file name.
      TempFileUtil.setFileToDelete(tmpFile);
      
      ExamLogger.getLogger(BusMappingImportAssembler.class).error(LogCode.ERR_MODUL_BM_FILEIO, e,
          "Error accessing temporary file for %s.", fileToCopy.getName());
      throw new ServerInternalErrorException("Error accessing temporary file.", fileToCopy.getName(), e);
    }
    return tmpFile;
  }
}
