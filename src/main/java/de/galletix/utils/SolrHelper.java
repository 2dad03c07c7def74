/*
 * Holds one shared HttpSolrServer client for querying a Solr index of records identified by PI and
 * their PAGE documents. getInstance builds the client lazily from the configured URL and pings the
 * server, so an unreachable server surfaces as SolrServerException. The bulk readers page through
 * results with start and rows via search, stopping at the first empty page. getImageNames shuts
 * the client down and clears the singleton when done, so callers must call getInstance again
 * rather than reuse a held reference.
 */
package de.galletix.utils;

import de.galletix.viewer.cache.CacheFillerConfiguration;
import de.galletix.viewer.cache.ImageSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrHelper {

	private static final Logger logger = LoggerFactory.getLogger(SolrHelper.class);

	/** Constant <code>MAX_HITS=1000000</code> */
	public static final int MAX_HITS = 1000000;
	/**
	 * In milliseconds, so both the socket and connect timeouts are 30 seconds.
	 */
	private static final int TIMEOUT_SO = 30000;
	private static final int TIMEOUT_CONNECTION = 30000;

	/**
	 * Cleared by getImageNames, after which getInstance creates a new client.
	 */
	private static SolrHelper instance;

	public boolean initialized = false;
	private HttpSolrServer server;

	/**
	 * <p>
	 * getInstance.
	 * </p>
	 * 
	 * @return a {@link de.galletix.utils.SolrHelper} object.
	 * @throws org.apache.solr.client.solrj.SolrServerException
	 */
	public static synchronized SolrHelper getInstance() throws SolrServerException {
		// The static synchronized method ensures concurrent first calls build a single client.
		if (instance == null) {
			instance = new SolrHelper();
		}
		return instance;
	}

	/**
	 * <p>
	 * Constructor for SolrHelper.
	 * </p>
	 * 
	 * @throws org.apache.solr.client.solrj.SolrServerException
	 */
	private SolrHelper() throws SolrServerException {
		try {
			// ping runs before retries and the binary writer are set. If it fails, the constructor
			// throws, instance stays null, and the next getInstance tries again.
			server = new HttpSolrServer(CacheFillerConfiguration.getInstance().getSolrUrl());
			server.setSoTimeout(TIMEOUT_SO);
			server.setConnectionTimeout(TIMEOUT_CONNECTION);
			server.setDefaultMaxConnectionsPerHost(100);
			server.setMaxTotalConnections(100);
			server.setFollowRedirects(false);
			server.setAllowCompression(true);
			server.ping();
			server.setMaxRetries(1);
			server.setRequestWriter(new BinaryRequestWriter());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Only the message is rethrown; the original stack trace appears only in the log.
			throw new SolrServerException(e.getMessage());
		}
	}

	/**
	 * <p>
	 * getProcesses.
	 * </p>
	 * 
	 * @return a {@link java.util.HashMap} object.
	 * @param startDate
	 *            a {@link java.util.Date} object.
	 * @throws org.apache.solr.client.solrj.SolrServerException
	 */
	public HashMap<String, List<ImageSource>> getProcesses(Date startDate) throws SolrServerException {
		// Maps each PI to its page images. One further paged query per record follows, so N
		// records cost at least N extra searches.
		HashMap<String, List<ImageSource>> map = new HashMap<>();
		String queryProcesses = "PI:*";
		if (startDate != null) {
			// Dates are compared as epoch milliseconds in an inclusive range with an open upper
			// end. For example, a start of 1000 ms gives "PI:* AND DATEUPDATED:[1000 TO *]".
			String dateUpdated = Long.toString(startDate.getTime());
			queryProcesses = queryProcesses + " AND DATEUPDATED:[" + dateUpdated + " TO *]";
		}

		int currentRow = 0;
		int maxRows = 10000;

		List<String> fieldList = new ArrayList<>();
		fieldList.add("PI");
		List<String> sortFields = new ArrayList<>();
		// Ascending sort by DATEUPDATED gives the pages a defined order across successive start
		// offsets.
		sortFields.add("DATEUPDATED");

		// Pages start at 0, 10000, 20000 and so on until a page comes back empty.
		while (true) {
			QueryResponse response = search(queryProcesses, currentRow, maxRows, sortFields, false, null, fieldList);
			SolrDocumentList docList = response.getResults();
			if (docList == null || docList.isEmpty()) {
				break;
			}
			for (SolrDocument solrDocument : docList) {
				String pi = (String) solrDocument.getFieldValue("PI");
				map.put(pi, getFilenamesForDocument(pi));
			}
			// Advancing by the returned size rather than maxRows keeps the offset exact.
			currentRow += docList.size();
			logger.trace("{} processes found", currentRow);
		}
		return map;
	}

	private List<ImageSource> getFilenamesForDocument(String pi) throws SolrServerException {
		List<ImageSource> list = new ArrayList<>();
		// Selects the page documents whose top-level structure is this PI.
		String query = "PI_TOPSTRUCT:" + pi + " AND DOCTYPE:PAGE";
		int currentRow = 0;
		int maxRows = 10000;
		List<String> fieldList = new ArrayList<>();
		fieldList.add("FILENAME");
		fieldList.add("ORDER");

		while (true) {
			QueryResponse response = search(query, currentRow, maxRows, null, false, null, fieldList);
			SolrDocumentList docList = response.getResults();
			if (docList == null || docList.isEmpty()) {
				break;
			}
			for (SolrDocument solrDocument : docList) {
				ImageSource image = new ImageSource();
				// The casts expect FILENAME stored as a string and ORDER as an integer; any other
				// stored type throws ClassCastException.
				image.filename = (String) solrDocument.getFieldValue("FILENAME");
				image.order = (Integer) solrDocument.getFieldValue("ORDER");
				list.add(image);
			}
			currentRow += docList.size();
			logger.trace("{} images found", currentRow);
		}
		return list;
	}

	/**
	 * get all indexed image filenames
	 * 
	 * @throws SolrServerException
	 */
	public HashMap<String, List<String>> getImageNames() throws SolrServerException {
		// Groups page filenames by PI_TOPSTRUCT in result order, 20000 rows per request.
		HashMap<String, List<String>> map = new HashMap<>();
		int currentRow = 0;
		while (true) {
			String query = " DOCTYPE:PAGE";
			int first = currentRow;
			int rows = 20000;
			List<String> fieldList = new ArrayList<>();
			fieldList.add("FILENAME");
			fieldList.add("PI_TOPSTRUCT");
			QueryResponse response = search(query, first, rows, null, false, null, fieldList);
			SolrDocumentList docList = response.getResults();
			if (docList == null || docList.isEmpty()) {
				break;
			}
			for (SolrDocument solrDocument : docList) {
				String pi = (String) solrDocument.getFieldValue("PI_TOPSTRUCT");
				String filename = (String) solrDocument.getFieldValue("FILENAME");
				// Gets or creates the list for this PI, then stores it in the map so the first
				// filename creates the entry.
				List<String> filenameList = map.get(pi);
				if (filenameList == null) {
					filenameList = new ArrayList<>();
				}
				filenameList.add(filename);
				if (!filenameList.isEmpty()) {
					map.put(pi, filenameList);
				}
			}
			currentRow += docList.size();
			logger.trace("{} processes found", currentRow);
		}
		// Shuts down the client held by the singleton, so the next getInstance builds a new one.
		server.shutdown();
		// Locks the same class monitor that static synchronized getInstance uses, so the reset
		// cannot interleave with a concurrent creation.
		synchronized (SolrHelper.class) {
			instance = null;
		}

		return map;
	}

	/**
	 * <p>
	 * search.
	 * </p>
	 * 
	 * @return a {@link org.apache.solr.client.solrj.response.QueryResponse} object.
	 * @param query
	 *            a {@link java.lang.String} object.
	 * @param first
	 *            a int.
	 * @param rows
	 *            a int.
	 * @param sortFields
	 *            a {@link java.util.List} object.
	 * @param desc
	 *            a boolean.
	 * @param facetFields
	 *            a {@link java.util.List} object.
	 * @param fieldList
	 *            a {@link java.util.List} object.
	 * @throws org.apache.solr.client.solrj.SolrServerException
	 */
	public QueryResponse search(String query, int first, int rows, List<String> sortFields, boolean desc, List<String> facetFields, List<String> fieldList)
			throws SolrServerException {
		// Same as the full overload with no facet sort.
		return search(query, first, rows, sortFields, desc, facetFields, null, fieldList);
	}

	/**
	 * <p>
	 * search.
	 * </p>
	 * 
	 * @return a {@link org.apache.solr.client.solrj.response.QueryResponse} object.
	 * @param query
	 *            a {@link java.lang.String} object.
	 * @param first
	 *            a int.
	 * @param rows
	 *            a int.
	 * @param sortFields
	 *            a {@link java.util.List} object.
	 * @param desc
	 *            a boolean.
	 * @param facetFields
	 *            a {@link java.util.List} object.
	 * @param facetSort
	 *            a {@link java.lang.String} object.
	 * @param fieldList
	 *            a {@link java.util.List} object.
	 * @throws org.apache.solr.client.solrj.SolrServerException
	 */
	public QueryResponse search(String query, int first, int rows, List<String> sortFields, boolean desc, List<String> facetFields, String facetSort,
			List<String> fieldList) throws SolrServerException {
		// start is the zero-based offset of the first hit and rows is the page size.
		SolrQuery solrQuery = new SolrQuery(query);
		solrQuery.setStart(first);
		solrQuery.setRows(rows);
		if (sortFields != null) {
			for (int i = 0; i < sortFields.size(); i++) {
				String sortField = sortFields.get(i);
				if (StringUtils.isNotEmpty(sortField)) {
					// The single desc flag applies to every sort field.
					if (desc) {
						solrQuery.addSort(sortField, SolrQuery.ORDER.desc);
					} else {
						solrQuery.addSort(sortField, SolrQuery.ORDER.asc);
					}
				}
			}
		}

		if (facetFields != null) {
			for (String facetField : facetFields) {
				if (StringUtils.isNotEmpty(facetField)) {
					solrQuery.addFacetField(facetField);

					// The same facetSort value is set again for each non-empty facet field; it
					// only needs at least one such field.
					if (StringUtils.isNotEmpty(facetSort)) {
						solrQuery.setFacetSort(facetSort);
					}

				}
			}
			// Returns only facet values with at least one hit and puts no limit on how many.
			solrQuery.setFacetMinCount(1);
			solrQuery.setFacetLimit(-1);
		}

		if (fieldList != null) {
			for (String field : fieldList) {
				if (StringUtils.isNotEmpty(field)) {
					solrQuery.addField(field);
				}
			}
		}
		try {
			return server.query(solrQuery);
		} catch (SolrServerException e) {
			// Timeouts are recognized only by "Timeout" in the message text and are logged as
			// warnings without a stack trace.
			if (e.getMessage().contains("Timeout")) {
				logger.warn("Solr communication timeout; Query: " + solrQuery.getQuery());
			} else {
				logger.error(e.getMessage() + "; Query: " + solrQuery.getQuery(), e);
			}
			throw new SolrServerException(e.getMessage());
		}
	}

	/**
	 * Returns the first hit's DATEUPDATED parsed as a Long, or null when no document has this PI.
	 * The field is cast to String, and a non-numeric value throws NumberFormatException.
	 */
	public Long getDateUpdated(String pi) throws SolrServerException {
		String query = "PI:" + pi;
		int first = 0;
		int rows = 1;

		List<String> fieldList = new ArrayList<>();
		fieldList.add("DATEUPDATED");
		QueryResponse response = search(query, first, rows, null, false, null, fieldList);
		SolrDocumentList docList = response.getResults();
		if (docList != null && !docList.isEmpty()) {
			SolrDocument doc = docList.get(0);
			String date = (String) doc.getFieldValue("DATEUPDATED");
			return Long.valueOf(date);
		}

		return null;
	}

	/**
	 * Command-line check that counts all indexed page filenames and the records they belong to.
	 */
	public static void main(String[] args) {
		try {

			HashMap<String, List<String>> imageMap = getInstance().getImageNames();
			int imageCount = 0;
			for (String pi : imageMap.keySet()) {
				// Sums the list sizes, so duplicate filenames under one PI are counted each time.
				imageCount += imageMap.get(pi).size();
			}
			System.out.println("Found " + imageCount + " images in " + imageMap.keySet().size() + " processes.");

		} catch (SolrServerException e) {
			logger.error(e.getMessage(), e);
		}
	}

}
