package de.vw.exam.server.bcf.modelling.modul.generator;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.design.po.generatordata.XmCodeMetaPO;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.data.design.po.types.XmCodeMetaKind;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.PropertyUtil;
import de.vw.exam.shared.common.constants.Empty;
import de.vw.exam.shared.common.gc.util.GeneratorCommonConventions;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.common.util.datatypes.ZippedStreamDataSource;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;
import javax.xml.bind.DatatypeConverter;

/**
 * {@link CodeInputStream} streams the pCode of the model, read from the database and from resources, as a zipped stream.
 */
public class CodeInputStream extends AbstractEXAMModelZippedStream {

	/**
	 * Maximal size of the zipped stream.
	 */
	private final long streamMaxSize;

	/**
	 * Integer.MAX_VALUE minus 99.
	 */
	private static final long MAX_SIZE_DEFAULT = 2147483548L; // max int minus padding

	private static final String PROPERTY_MAX_SIZE = "de.vw.exam.server.codesync.maxStreamSize";

	/**
	 * temporary counter to limit memory requirement.
	 */
	private long streamSize = 0;

	/**
	 * Header used <b>at the beginning</b> of a public key's file content in PEM format.
	 */
	public static final String PUBLIC_KEY_FILE_HEADER = "-----BEGIN PUBLIC KEY-----\n";

	/**
	 * Footer used <b>at the end</b> of a public key's file content in PEM format.
	 */
	public static final String PUBLIC_KEY_FILE_FOOTER = "-----END PUBLIC KEY-----\n";

	/**
	 * Maximal length of a line in file content of a public key in PEM format.
	 * <p>
	 * Within the content, the base64-encoded representation is split in several lines, each having at most this number of characters.
	 */
	public static final int PUBLIC_KEY_FILE_MAX_LINE_LENGTH = 64;

	/**
	 * Charset used for encoding public key's in PEM format.
	 */
	public static final Charset PUBLIC_KEY_FILE_CHARSET = StandardCharsets.UTF_8;

	/**
	 * One code meta is loaded per database round trip.
	 */
	public static final int MAX_BLOBS_TO_LOAD = 1;

	/**
	 * The name of the text file within the resources folder of this artifact listing all files to be included in the pRunner update. <br>
	 * <br>
	 * The entries in the file should point to files in the resources folder within this artifact. The name within the file is used as the full file name (including directory structure) as treated by the pModul.
	 */
	private static final String PRUNNER_FILES_TXT = "pRunner.txt";

	private static final Map<String, String> REPLACED_BY = Stream
			.of(new AbstractMap.SimpleImmutableEntry<>(
					"resources_250/class_loader.py",
					"resources_250/class_loader_replaced.py"),
					new AbstractMap.SimpleImmutableEntry<>(
							"resources_270/class_loader.py",
							"resources_270/class_loader_replaced.py"))
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

	private static final String PRUNNER_TARGET_DIR = "pRunner/";

	/**
	 * Queue with the IDs of the {@link XmCodeMetaPO}s.
	 */
	private final Queue<Long> ids;

	/**
	 * a list of already loaded data sources - associated with {@link #ids}.
	 */
	private final Queue<ZippedStreamDataSource> loadedDataSources = new ArrayDeque<>();


	/**
	 * Set with the names of the modules already written to the pCode.
	 *
	 * We read modules from library source zips and must avoid that modules appear several times from different libraries.
	 */
	private final Set<String> moduleNames = new HashSet<>();

	/**
	 * Flag indicating if the constant elements of the package (i.e. resource files and the certificate) have already been added.
	 */
	private boolean fixedDataAdded = false;

	/**
	 * Value of {@link SignatureGenerator#shouldPrunnerValidateSignatures()}.<br>
	 * <br>
	 * Determines some special handling depending on the check of the signature.
	 *
	 */
	private final boolean checkSignatures;

	/**
	 * Signature generator for the certificate, possibly <code>null</code> if it could not be created.
	 */
	private final SignatureGenerator signaturGenerator;

	/**
	 * Buffer used to copy modules from the library zip to the pCode stream.
	 */
	private final byte[] libModuleBuffer = new byte[256 * 1024];

	/**
	 * Standard constructor.
	 *
	 * @param sessionID   session ID to be used
	 * @param modelAPI  the {@link IModelAPI}
	 * @param codeMetaIds IDs of the code metas to stream
	 */
	public CodeInputStream(String sessionID, IModelAPI modelAPI, Collection<Long> codeMetaIds) {
		super(sessionID, modelAPI);
		streamMaxSize = PropertyUtil.getSystemProperty(PROPERTY_MAX_SIZE, MAX_SIZE_DEFAULT, LOGGER, LogCode.ERR_MODUL_GENERATOR);

		ids = new ArrayDeque<>(codeMetaIds);

		SignatureGenerator signer = null;
		try {
			signer = SignatureGenerator.getDefault();
		} catch (GeneralSecurityException | IOException e) {
			LOGGER.error(LogCode.ERR_MODUL_GENERATOR, e, "CodeSync: Exception was thrown checking signature validation status");
		}
		signaturGenerator = signer;
		// If the signer cannot be created, signatures count as unchecked: no certificate is added
		// and the replacement resources are used.
		checkSignatures = (signer == null ? false : signer.shouldPrunnerValidateSignatures());
	}

	protected ZippedStreamDataSource getNextDataSource() throws IOException {
		// On the first call the pRunner resources and the certificate are queued ahead of any code
		// meta.
		if (!fixedDataAdded) {
			addPRunnerResourcesFromFile(PRUNNER_FILES_TXT, startTimeInMillis);
			// add custom certificate - if any
			ZippedStreamDataSource certificate = getServerCertificateDataSource(startTimeInMillis);
			if (certificate != null) {
				loadedDataSources.add(certificate);
			}

			fixedDataAdded = true;
		}

		// A batch can add no data sources, for example when every file failed or repeated an
		// earlier module, so loading goes on until something is queued or no ids remain.
		while (loadedDataSources.isEmpty()) {
			List<Long> idsToLoad = new ArrayList<>(MAX_BLOBS_TO_LOAD);
			for (int i = 0; i < MAX_BLOBS_TO_LOAD; i++) {
				Long id = ids.poll();
				if (id != null) {
					idsToLoad.add(id);
				}
			}
			// Returns null only when no ids remain and nothing is queued.
			if (idsToLoad.isEmpty()) {
				// the ids are empty, so we get out with no datasource
				return null;
			}
			getNextDatasources(idsToLoad);
		}

		return loadedDataSources.poll();
	}

	/**
	 * reads the next code META datasource.
	 *
	 * @param idsToLoad to read from
	 */
	private void getNextDatasources(List<Long> idsToLoad) {
		// Clear EntityManager to avoid using cached data
		modelAPI.clearCurrentEntityManager(sessionId);

		// get a USER TRANSACTION in case we have a PostgreSQL DB
		UserTransaction ut = null;
		// Only for PostgreSQL is a user transaction looked up. If the lookup fails, only a warning
		// is logged, ut stays null and the blobs are read without a transaction.
		if (DatabaseKindUtil.getDbKind(ModelAndSessionId.getModelName(sessionId)).equals(DatabaseKind.POSTGRESQL)) {
			try {
				InitialContext ic = new InitialContext();
				ut = (UserTransaction) ic.lookup("java:comp/UserTransaction");
			} catch (Exception e) {
				LOGGER.warn(LogCode.ERR_MODUL_GENERATOR, e, "CodeSync: Joining the transaction");
			}
		}

		Map<Long, XmCodeMetaPO> codeMetas = modelAPI.getCodeMetasByIds(sessionId, idsToLoad);
		// Get the code files from the CodeMetaElements

		for(XmCodeMetaPO codeMeta : codeMetas.values()){
			processCodeMetaAsDatasource(ut, codeMeta);
		}
	}

	/**
	 * reads the code META and converts to a datasource
	 *
	 * @param ut UT
	 * @param codeMeta to convert
	 */
	private void processCodeMetaAsDatasource(UserTransaction ut, XmCodeMetaPO codeMeta) {
		String fileName = codeMeta.getFileName();
		try {
			long lastChangeDate = codeMeta.getLastChangeDate();
			XmSharedReadonlyBlobPO fileContent = codeMeta.getFileContent();
			// The blob bytes are copied into memory between begin and commit, so the returned
			// stream no longer depends on the transaction.
			beginJoinTransaction(sessionId, ut);
			InputStream inputStream = processCodeMetaAsInputStream(fileName, fileContent);
			commit(ut);
			if (codeMeta.getCodeKind() == XmCodeMetaKind.ZIPPED_LIBRARY) {
				// Special case: we do not transfer the zip file, but the contained modules individually!
				handleLibModule(inputStream, lastChangeDate, fileName);
			} else {
				ZippedStreamDataSource ds = new ZippedStreamDataSource(fileName, lastChangeDate, inputStream);
				loadedDataSources.add(ds);
			}
		} catch (Exception e) {
			LOGGER.error(LogCode.ERR_MODUL_GENERATOR, e,
					"CodeSync: Error accessing BLOB for file %s (type %s) with ID %d", fileName, codeMeta.getCodeKind(),
					IdUtil.asPO(codeMeta.getElementId()));
			rollBack(ut);
		}
	}

	/**
	 * Begin transaction.
	 *
	 * @param sessionId sessionId
	 * @param ut {@link UserTransaction}
	 */
	private static void beginJoinTransaction(String sessionId, UserTransaction ut) {
		if (ut != null) {
			try {
				ut.begin();
				ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().joinTransaction();
			} catch (Exception e) {
				LOGGER.warn(LogCode.ERR_MODUL_GENERATOR, e, "CodeSync: Begin Transaction");
			}
		}
	}

	/**
	 * Commit.
	 *
	 * @param ut {@link UserTransaction}
	 */
	private static void commit(UserTransaction ut) {
		if (ut != null) { // close transaction if needed
			try {
				ut.commit();
			} catch (Exception e) {
				LOGGER.warn(LogCode.ERR_MODUL_GENERATOR, e, "CodeSync: Commit");
			}
		}
	}

	/**
	 * Rollback.
	 *
	 * @param ut {@link UserTransaction}
	 */
	private static void rollBack(UserTransaction ut) {
		if (ut != null) {
			try {
				ut.rollback();
			} catch (Exception e) {
				LOGGER.warn(LogCode.ERR_MODUL_GENERATOR, e, "CodeSync: Rollback");
			}
		}
	}

	/**
	 * The {@link InputStream} for the {@link XmCodeMetaPO}
	 *  @param fileName            for the stream
	 * @param fileContent to load
	 * @return resulting {@link InputStream}
	 * @throws SQLException in case of a {@link Blob} error
	 * @throws IOException  in case of a {@link Blob} error
	 */
	private static InputStream processCodeMetaAsInputStream(String fileName, XmSharedReadonlyBlobPO fileContent) throws SQLException, IOException {
		Blob blob = fileContent != null ? fileContent.getContent() : null;
		InputStream inputStream;
		if (blob != null) {
			// The blob length is cast to int, so the content must be smaller than 2 GiB.
			byte[] bytes = new byte[(int) blob.length()];
			try (InputStream binaryStream = blob.getBinaryStream()) {
				// a single read may return fewer bytes than requested
				int offset = 0;
				while (offset < bytes.length) {
					int count = binaryStream.read(bytes, offset, bytes.length - offset);
					// Stops if the stream ends early; any bytes not filled in stay zero.
					if (count < 0) {
						break;
					}
					offset += count;
				}
			}
			inputStream = new ByteArrayInputStream(bytes);
		} else {
			// Without content an empty stream is used; a .py file still gets its signature
			// appended.
			inputStream = new ByteArrayInputStream(Empty.NO_BYTE);
		}

		// Only Python files get the trailing signature line.
		if (fileName.endsWith(".py")) {
			return appendSignature(fileContent, inputStream);
		} else {
			// no signature for non-Python files
			return inputStream;
		}
	}


	/**
	 * Appends a signature after the given content.
	 *
	 * @param fileContent to be used
	 * @param is {@link InputStream}
	 * @return resulting {@link InputStream}
	 */
	private static InputStream appendSignature (XmSharedReadonlyBlobPO fileContent, InputStream is) {
		String sha = fileContent != null ? fileContent.getContentSha1() : "";

		return appendSignature(StringUtil.nonNull(sha), is)	;
	}

	/**
	 * Appends a signature after the given content.
	 *
	 * @param sha for the signature
	 * @param is {@link InputStream}
	 * @return resulting {@link InputStream}
	 */
	public static InputStream appendSignature (String sha, InputStream is) {
		// Example: sha "ab12" appends the text "#$$$ab12" directly after the last content byte,
		// encoded in the Python source encoding.
		String signatureString = "#$$$" + sha;

		byte[] postfix = signatureString.getBytes(GeneratorCommonConventions.getPythonSourceEncoding());

		return new AppendingInputStream(is, postfix);
	}

	/**
	 * @param is inputstream to the zip file
	 * @param lastChangeDate UTC date of last change in ms
	 * @param path to use
	 * @throws IOException in case of any problems in the inputstream
	 */
	private void handleLibModule(InputStream is, long lastChangeDate, String path) throws IOException {
		String basePath = extractBasePath(path);
		try (ZipInputStream zis = new ZipInputStream(is)) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				if (!entry.isDirectory()) {
					// Special case: we do not transfer the zip file, but the contained modules individually!
					String fileName = basePath + entry.getName();
					// The first library that contains a module wins; the same path from any later
					// library in this stream is skipped.
					if (moduleNames.add(fileName)) {
						// only if module has not already been added
						// Build a stream as if this module/file alone were transferred.
						// Create a ByteArrayOutputStream to buffer the module zip content before adding it later.
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						// Read the current zip module to memory.
						int size = zis.read(libModuleBuffer);
						while (size >= 0) {
							os.write(libModuleBuffer, 0, size);
							size = zis.read(libModuleBuffer);
						}
						ByteArrayInputStream bis = new ByteArrayInputStream(os.toByteArray());
						ZippedStreamDataSource ds = new ZippedStreamDataSource(fileName, lastChangeDate, bis);
						loadedDataSources.add(ds);
					}
				}
			}
		}
	}

	/**
	 * Path without the filename.
	 */
	private static String extractBasePath(String path) {
		// Keeps everything up to and including the last backslash, for example "lib\a.zip" gives
		// "lib\". The module's entry name is appended to this.
		int index = path.lastIndexOf("\\");
		if (index > 0) {
			return path.substring(0, index + 1);
		} else {
			return "";
		}
	}

	/**
	 * Reads the list of resources for the pRunner update and adds them as resources to the pCode.
	 *
	 * @param resourceWithList the resource name of the list-file
	 * @param now current time
	 */
	private void addPRunnerResourcesFromFile(String resourceWithList, long now) {
		InputStream isList = getClass().getClassLoader().getResourceAsStream(resourceWithList);
		if (isList == null) {
			LOGGER.warn(LogCode.ERR_MODUL_GENERATOR, "CodeSync: Cannot find %s.", resourceWithList);
			return;
		}

		String line = "";
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(isList))) {
			// Lines are trimmed; blank lines and lines starting with "#" are skipped. An exception
			// stops the rest of the list, and the warning names the last line read.
			for (String next = reader.readLine(); next != null; next = reader.readLine()) {
				line = next.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					addPRunnerResources(line, now, resourceWithList);
				}
			}
		} catch (Exception e) {
			LOGGER.warn(LogCode.ERR_MODUL_GENERATOR, e, "CodeSync: Cannot read %s, last line was %s", resourceWithList, line);
		}
	}

	private void addPRunnerResources(String resourceName, long now, String resourceWithList) {
		String actualResourceName = resourceName;
		// When signatures are not checked, the content comes from the replacement resource.
		if (!checkSignatures) {
			String replacedBy = REPLACED_BY.get(resourceName);
			if (replacedBy != null) {
				actualResourceName = replacedBy;
			}
		}
		InputStream is = getClass().getClassLoader().getResourceAsStream(actualResourceName);
		if (is == null) {
			LOGGER.warn(LogCode.ERR_MODUL_GENERATOR, "CodeSync: Cannot load %s (see %s)", actualResourceName, resourceWithList);
			return;
		}
		// The original resource name is kept as the target path. Example:
		// "resources_250/class_loader.py" is written as "pRunner/resources_250/class_loader.py".
		ZippedStreamDataSource ds = new ZippedStreamDataSource(PRUNNER_TARGET_DIR + resourceName, now, is);
		loadedDataSources.add(ds);
	}

	/**
	 * Determines if the custom server certificate of this EXAM server should be added and adds it if required.
	 *
	 * @param now
	 *            Current millis to create the datasource
	 *
	 *
	 * @return the {@link ZippedStreamDataSource} if the custom server certificate is provided, {@code null} otherwise
	 *
	 */
	private ZippedStreamDataSource getServerCertificateDataSource(long now) {
		SignatureGenerator signer = signaturGenerator;
		// A certificate is only added when signatures are checked and a signer exists.
		if (checkSignatures && (signer != null)) {
			Certificate cert = signer.getCertificate();
			PublicKey publicKey = cert.getPublicKey();
			byte[] encoded = publicKey.getEncoded();
			if (encoded == null) {
				LOGGER.error(LogCode.ERR_MODUL_GENERATOR, null, "CodeSync: Server Certificate cannot be encoded.");
				return null;
			} else {
				// Content for public-key in file: -----BEGIN PUBLIC KEY----- and then Base64-encoded X509 certificate in lines with max 64 characters, then you can add a final newline and eventually the -----END PUBLIC KEY----- lines.
				String publicKeyPEMString = convertPublicKeyToPEMString(encoded);

				InputStream stream = new ByteArrayInputStream(publicKeyPEMString.getBytes(PUBLIC_KEY_FILE_CHARSET));
				// The entry name ends with the certificate type, for example
				// "EXAMServerCertificateX.509".
				return new ZippedStreamDataSource("EXAMServerCertificate" + cert.getType(), now, stream);
			}
		}
		// signatures are not checked or no signature generator -> no certificate
		return null;
	}

	/**
	 * Convert a X.509 encoded public key (usually <code>arrayReturnedByGetEncoded()</code>) into the string containing the file content in PEM format.
	 *
	 * @param publicKey
	 *            The public key.
	 */
	public static String convertPublicKeyToPEMString(byte[] publicKey) {
		// Content for public-key in file: -----BEGIN PUBLIC KEY----- and then Base64-encoded X509 certificate in lines with max 64 characters, then you can add a final newline and eventually the -----END PUBLIC KEY-----	 lines.
		String base64String = DatatypeConverter.printBase64Binary(publicKey);
		// Capacity allows for one newline per 64 characters plus one. Example: a 294-byte key
		// gives 392 Base64 characters, which become 7 lines (six of 64 characters and one of 8).
		StringBuilder result = new StringBuilder(PUBLIC_KEY_FILE_HEADER.length() + PUBLIC_KEY_FILE_FOOTER.length() + base64String.length() + (base64String.length() / PUBLIC_KEY_FILE_MAX_LINE_LENGTH) + 1);
		result.append(PUBLIC_KEY_FILE_HEADER);
		for (int pos = 0; pos < base64String.length(); pos += PUBLIC_KEY_FILE_MAX_LINE_LENGTH) {
			result.append(base64String, pos, Math.min(pos + PUBLIC_KEY_FILE_MAX_LINE_LENGTH, base64String.length()));
			result.append('\n');
		}
		result.append(PUBLIC_KEY_FILE_FOOTER);
		return result.toString();
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// Every read call is counted, and going past the maximum aborts the stream with an
		// IOException.
		++streamSize;
		if (streamSize > streamMaxSize ) {
			// too much
			IOException e = new IOException("Maximum Size of pCode Stream exceeded.");
			LOGGER.error(LogCode.ERR_MODUL_GENERATOR, e, "Max zipped pCode size: %d", streamMaxSize);
			throw e;
		}
		return b;

	}

	@Override
	public void close() throws IOException {
		// The superclass is closed first, and only then is the final size logged.
		super.close();
		LOGGER.info(LogCode.BASE_MODUL_GENERATOR, "pCode zipped stream size: %d of max %d", streamSize, streamMaxSize);
	}
}
