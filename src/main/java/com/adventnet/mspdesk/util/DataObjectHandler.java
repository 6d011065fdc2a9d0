/*
 * Turns the XML mapping in DataHandler.xml into extra rows and handler calls applied to a
 * DataObject before it is created or updated. A constructor call parses the file, keeps its root
 * element, and fills static maps keyed by table name: one holds the parsed row and column
 * templates, the other the handler class names. getUpdatedDOForCreate builds template rows for
 * each configured table in the object and then runs that table's handlers, while
 * getUpdatedDOForUpdate runs only the ForEach handlers. Both also pass through handleResource,
 * which keeps ResourceAccountMapping rows in step with each resource's site. The maps are static,
 * so they must be loaded through the constructor or getInstance before either method runs.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.persistence.CustomDataHandler;
import com.adventnet.mspdesk.persistence.DataColumn;
import com.adventnet.mspdesk.persistence.DataRow;
import com.adventnet.mspdesk.persistence.DataTable;
import com.adventnet.mspdesk.persistence.MultiValueCustomHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataObjectHandler implements Serializable
{
	private static final String CLASS_NAME = DataObjectHandler.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);
	/**
	 * Names of every Table element in the file, used to cut a DataObject's table list down to
	 * configured tables.
	 */
	private static HashSet tableNames;
	
	/**
	 * Each construction reloads the static maps, and failures are only printed. loadToMemory
	 * assigns three empty collections before parsing, so a missing or bad file leaves them empty
	 * and create or update then apply only the resource mapping step.
	 */
	public DataObjectHandler()
	{
		try
		{
			DataObjectHandler.loadToMemory();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Lazily creates the shared instance on the first call; later calls return it without
	 * reloading.
	 */
	public static DataObjectHandler getInstance()
	{
		if(dobj == null)
		{
			dobj = new DataObjectHandler();
		}
		return dobj;
	}
	/**
	 * The stream is closed in finally even when parsing throws. Later reloads reuse the first
	 * parsed tree, so edits made to the file afterwards are not seen.
	 */
	private static Element getRootElement() throws Exception
	{
		// Parsed once from DataHandler.xml in the conf directory and cached
		if(rootElement != null)
		{
			return rootElement;
		}		
		FileInputStream fileStream = null;
		try
		{
			StringBuffer filePath = new StringBuffer(SDDataManager.getInstance().getConfDir());			
			filePath.append(File.separator);
			filePath.append("DataHandler.xml");
			fileStream = new FileInputStream(filePath.toString());
			DocumentBuilder builder = SecurityUtil.createDocumentBuilder(false,false,null);
			Document document = builder.parse(fileStream);
			rootElement = document.getDocumentElement();
			return rootElement;
		}
		finally
		{
			if(fileStream != null)
			{
				fileStream.close();
			}
		}
	}

	public DataObject getUpdatedDOForCreate(DataObject dobj) throws Exception
	{

		List list = dobj.getTableNames();

		// retainAll keeps only tables declared in the file, so unconfigured tables in the object
		// are ignored.
		list.retainAll(tableNames);
		
		
		if (!list.isEmpty())
		{
			// The bound is re-read on each pass because the loop may append tables. For example,
			// if the list is [A] and A's template adds a row to configured table B, then B is
			// appended and handled at index 1 in this same loop.
			for(int i=0;i<list.size();i++)
			{
				String tblName = (String)list.get(i);
				Iterator rowItr = dobj.getRows(tblName);
				DataTable dataTable = (DataTable)tableMap.get((String)list.get(i));
				ArrayList dataRowList = dataTable.getDataRows();
				while(rowItr.hasNext())
				{
					Row row = (Row)rowItr.next();
					for ( int j = 0;j<dataRowList.size();j++)
					{
						DataRow dataRow = ((DataRow)dataRowList.get(j));
						// Only templates without ForEach are expanded here, giving one new row per
						// source row; ForEach templates are left to the multi-value handlers
						// below.
						if("".equals(dataRow.getForEach()))
						{
							Row newRow = new Row(dataRow.getTableName());
							ArrayList colList = dataRow.getDataColumns();
							for(int k=0;k<colList.size();k++)
							{
								DataColumn dataColumn = ((DataColumn)colList.get(k));
								// Columns without a reference table take the configured insert
								// value. Referenced columns copy the named column from the source
								// row, so a template column pointing at the source's ID gets that
								// row's ID.
								if (dataColumn.getRefTableName () == null)
								{
									Object value = dataColumn.getInsertValue();
									if(value == null && dataColumn.getAllowNull() == false)
									{
										throw new Exception ("Trying to add Null for non nullable column :"+dataColumn.getColumnName()+" in table :"+dataColumn.getTableName());
									}
									newRow.set(dataColumn.getColumnName(),value);
								}
								else
								{
									newRow.set(dataColumn.getColumnName(),row.get(dataColumn.getRefColName()));
								}
							}
							dobj.addRow(newRow);
							// A target table is appended only if its last position is at or before
							// the current index, so it is not queued twice while it still lies
							// ahead. A table already processed earlier is appended again and
							// revisited with the new rows.
							if (tableMap.containsKey(dataRow.getTableName()) && list.lastIndexOf(dataRow.getTableName()) <= i)
							{								
								list.add(dataRow.getTableName());							
							}
						}
					}
				}
				// A handler class is instantiated anew for every call. With no templates it runs
				// once as a CustomDataHandler; otherwise it runs once per template, as a
				// MultiValueCustomHandler given the template and "insert" for ForEach templates,
				// and as a CustomDataHandler for the rest.
				ArrayList handlersList = (ArrayList)handlersMap.get((String)list.get(i));
				for (int j=0; j<handlersList.size();j++)
				{					
					if(dataRowList.isEmpty())
					{
						CustomDataHandler customHandler = (CustomDataHandler)Class.forName((String)handlersList.get(j)).newInstance();
						customHandler.handleDataObject(dobj);
					}
					else
					{
						for ( int k = 0 ; k <dataRowList.size();k++)
						{
							DataRow dataRow = ((DataRow)dataRowList.get(k));
							if ( !"".equals(dataRow.getForEach()) )
							{
								MultiValueCustomHandler customHandler = (MultiValueCustomHandler)Class.forName((String)handlersList.get(j)).newInstance();
								customHandler.handleDataObject(dobj,dataRow,tblName,"insert");
							}
							else
							{
								CustomDataHandler customHandler = (CustomDataHandler)Class.forName((String)handlersList.get(j)).newInstance();
								customHandler.handleDataObject(dobj);
							}
						}
					}
				}
			}
		}
		// Resource account mapping runs last, after templates and handlers have added their rows.
		dobj = handleResource(dobj, "insert");
		return dobj;
	}

	/**
	 * Unlike create, resource mapping runs first and no template rows are built. Only ForEach
	 * templates reach their handlers, once per handler per template, with "update"; a table whose
	 * templates all lack ForEach gets no handler call.
	 */
	public DataObject getUpdatedDOForUpdate(DataObject dObj) throws Exception
	{

		//update resource and resourceaccountmapping
		dObj = handleResource(dObj, "update");
		
		List list = dObj.getTableNames();
		
		list.retainAll(tableNames);
		
		
		if (!list.isEmpty())
		{
			for(int i=0;i<list.size();i++)
			{
				String tblName = (String)list.get(i);
				ArrayList handlersList = (ArrayList)handlersMap.get((String)list.get(i));
				DataTable dataTable = (DataTable)tableMap.get((String)list.get(i));
				ArrayList dataRowList = dataTable.getDataRows();
				for (int j=0; j<handlersList.size();j++)
				{					
					for ( int k = 0 ; k <dataRowList.size();k++)
					{
						DataRow dataRow = ((DataRow)dataRowList.get(k));
						if ( !"".equals(dataRow.getForEach()) )
						{
							MultiValueCustomHandler customHandler = (MultiValueCustomHandler)Class.forName((String)handlersList.get(j)).newInstance();
							customHandler.handleDataObject(dObj,dataRow,tblName,"update");
						}
					}
				}
			}
		}
		return dObj;
	}
	
	
	/**
	 * Resources rows with a null SITEID are skipped in every branch; the account for the row's
	 * site comes from AccountUtil.
	 */
	public DataObject handleResourceAccountMapping (DataObject dObj,String operation) throws Exception
	{
		
		logger.log(Level.FINE, "operation is:: {0}", operation);
		Iterator itr = dObj.getRows("Resources");
		// On insert, mapping rows are added only if the object has none, so mappings supplied by
		// the caller are kept unchanged.
		if(operation.equals("insert"))
		{
			if(!dObj.containsTable("ResourceAccountMapping"))
			{
				while(itr.hasNext())
				{
					Row row = (Row)itr.next();
					Row toInsert = new Row("ResourceAccountMapping");
					toInsert.set("RESOURCEID", row.get("RESOURCEID"));
					Long siteId = (Long)row.get("SITEID");					
					if(siteId!=null)
					{
						Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
						toInsert.set("ACCOUNTID",accountId);
						dObj.addRow(toInsert);
					}
				}
			}
		}
		else
		{
			// When the object already carries mappings, each resource's row there is updated. A
			// mapping found only in the database is loaded, updated and merged in. A resource with
			// no mapping in either place gets none.
			if(dObj.containsTable("ResourceAccountMapping"))
			{
				while(itr.hasNext())
				{
					Row row = (Row)itr.next();
					long resId = row.getLong("RESOURCEID");
					Long siteId = (Long)row.get("SITEID");
					if(siteId!=null) // resources without a site are skipped
					{
						Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);				

						Row resAccRow = dObj.getRow("ResourceAccountMapping",new Criteria(Column.getColumn("ResourceAccountMapping","RESOURCEID"),resId,QueryConstants.EQUAL));
						if(resAccRow != null)
						{
							resAccRow.set("ACCOUNTID", accountId);
							dObj.updateRow(resAccRow);
							continue;
						}
						else
						{
							// Mapping not in the given object: load it and merge the updated row
							Criteria cri = new Criteria(Column.getColumn("ResourceAccountMapping", "RESOURCEID"), resId, QueryConstants.EQUAL);
							DataObject res_AccDo = DataAccessUtil.getInstance().get("ResourceAccountMapping", cri);

							if (res_AccDo.containsTable("ResourceAccountMapping"))
							{
								Row resourceAccRow = res_AccDo.getFirstRow("ResourceAccountMapping");
								resourceAccRow.set("ACCOUNTID", accountId);
								res_AccDo.updateRow(resourceAccRow);
								dObj.merge(res_AccDo);
							}							
						}
					}
				}
			}
			else
			{
				Iterator itr1 = dObj.getRows("Resources");
				// The array is sized by the Resources row count, so rows with a null RESOURCEID
				// leave trailing null slots in the IN list.
				Long rIds[] = new Long [dObj.size("Resources")];
				int i=0;		
				while(itr1.hasNext())
				{
					Row row = (Row)itr1.next();
					Long rId = (Long)row.get("RESOURCEID");
					if(rId!=null)
					{
						rIds[i] = rId;
						i++;
					}
				}
				// All stored mappings for these resources are fetched in one query rather than one
				// query per resource.
				SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAccountMapping"));
				sql.addSelectColumn(Column.getColumn("ResourceAccountMapping", "*"));
				Criteria cri = new Criteria(Column.getColumn("ResourceAccountMapping", "RESOURCEID"), rIds, QueryConstants.IN);
				sql.setCriteria(cri);
				DataObject resAccDo = DataAccessUtil.getInstance().get(sql);
				boolean flag=false;
				// itr has not been advanced in this branch, so it still starts at the first
				// Resources row.
				while(itr.hasNext())	//for res_acc
				{
					Row row = (Row)itr.next();
					long resId = row.getLong("RESOURCEID");
					Long siteId = (Long)row.get("SITEID");
					if(siteId!=null) // resources without a site are skipped
					{
						Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
						Row resAccRow = resAccDo.getRow("ResourceAccountMapping",new Criteria(Column.getColumn("ResourceAccountMapping","RESOURCEID"),resId,QueryConstants.EQUAL));
						if(resAccRow != null)
						{
							// Only a changed account marks the fetched object as changed. For
							// example, a resource whose site still maps to the same account causes
							// no write.
							if(!accountId.equals(resAccRow.get("ACCOUNTID")))
							{
								resAccRow.set("ACCOUNTID", accountId);
								resAccDo.updateRow(resAccRow);
								flag=true;
							}
							continue;
						}
						else
						{				
							// A resource with no stored mapping gets a new row in the caller's
							// object, not in the fetched one.
							Row toInsert = new Row("ResourceAccountMapping");
							toInsert.set("RESOURCEID",resId);
							toInsert.set("ACCOUNTID",accountId);							
							dObj.addRow(toInsert);		
						}
					}
				}
				// Stored mappings are written through ResourcesUtil only when at least one of them
				// changed.
				if(flag)	ResourcesUtil.getInstance().update(resAccDo);				
			}
		}
		return dObj;
	}
	
	/**
	 * Only objects holding Resources rows reach the mapping logic; all others are returned
	 * unchanged.
	 */
	public DataObject handleResource (DataObject dobj,String operation) throws Exception 
	{		
		if(dobj.containsTable("Resources"))
		{
			dobj=handleResourceAccountMapping(dobj,operation);			
		}
		return dobj;
	}	
	
	/**
	 * Each Table element becomes a DataTable and a handler list keyed by its Name. AddRow
	 * templates are read from the Table element and Row templates from each Handler element.
	 * getElementsByTagName searches all descendants, not only direct children.
	 */
	private static void loadToMemory() throws Exception
	{
		DataTable table = null;
		Element tableElement = null;
		tableNames = new HashSet();
		tableMap = new HashMap();
		handlersMap = new HashMap();
		NodeList tableList = getRootElement().getElementsByTagName("Table");		
		if(tableList.getLength() > 0)
		{
			for (int i = 0; i < tableList.getLength(); i++)
			{
				tableElement = (Element) tableList.item(i);
				String tableName = tableElement.getAttribute("Name");
				table = new DataTable(tableName);
				tableMap.put(tableName,table);
				tableNames.add(tableName);
				NodeList handlers = tableElement.getElementsByTagName("Handler");
				ArrayList handlersList = new ArrayList();
				updateAddtableElement(tableElement,table,"AddRow");
				for(int j = 0; j < handlers.getLength(); j++)
				{
					Element handlerElement = (Element)handlers.item(j);
					String className = handlerElement.getAttribute("className");
					handlersList.add(className);
					updateAddtableElement(handlerElement,table,"Row");
				}
				handlersMap.put(tableName,handlersList);
			}
		}
	}
	/**
	 * The Operation attribute of the given element is stored on every template row it produces.
	 * getAttribute returns an empty string for an absent attribute, so ForEach, the separator and
	 * globalCheckBox become empty when missing, while allAccountsColumn is set to null.
	 */
	private static void updateAddtableElement(Element tableElement,DataTable table,String rowType)
	{
		DataRow row = null;
		String operationName = tableElement.getAttribute("Operation");
		NodeList addTables = tableElement.getElementsByTagName("AddTable");
		
		for(int j=0;j<addTables.getLength();j++)
		{
			Element addTblEle = (Element)addTables.item(j);
			String addTblName = addTblEle.getAttribute("Name");
			NodeList rowList = addTblEle.getElementsByTagName(rowType);
			for(int k=0;k<rowList.getLength();k++)
			{
				Element rowEle = (Element)rowList.item(k);
				String iterate = rowEle.getAttribute("ForEach");
				String seperator = rowEle.getAttribute("sepeartaor");
				String globalCheckBox = rowEle.getAttribute("globalCheckBox");
				String allAccountsColumn = rowEle.hasAttribute("allAccountsColumn")?rowEle.getAttribute("allAccountsColumn"):null;
				row = table.addRow(addTblName,iterate,seperator,operationName,globalCheckBox,allAccountsColumn);
				NodeList columnList = rowEle.getElementsByTagName("Column");
				for (int l=0;l<columnList.getLength();l++)
				{
					Element colEle = (Element)columnList.item(l);
					String colName = colEle.getAttribute("Name");
					String colValue = colEle.getAttribute("Value");
					// allowNull is true only for the exact text "true"; any other value, or none,
					// makes the column mandatory.
					boolean allowNull = "true".equals(colEle.getAttribute("allowNull"))?true:false;
					String defaultValue = colEle.getAttribute("DefaultValue");
					// An empty or absent DefaultValue is stored as null.
					if (defaultValue.equals("")) {defaultValue = null;}
					// A column without a Value is a reference column whose table and column come
					// from RefTableName and RefColValue; otherwise Value is taken as the literal.
					if ("".equals(colValue))
					{
							String refTblName = colEle.getAttribute("RefTableName");
							String refColName = colEle.getAttribute("RefColValue");
							row.addColumn(colName,refTblName,refColName,allowNull,defaultValue);
					}
					else
					{
						row.addColumn(colName,colValue,allowNull,defaultValue);
					}
				}
			}
		}
	}

	/**
	 * Prints the static maps, so every instance shows the same content.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer("DataHandler [");
		buffer.append(tableMap);
		buffer.append(handlersMap);
		buffer.append("]");
		return buffer.toString();
	}
	
	/**
	 * Parsed root of DataHandler.xml, kept after the first successful parse.
	 */
	private static Element rootElement = null;
	/**
	 * Maps each configured table name to its parsed DataTable of templates.
	 */
	private static HashMap tableMap;
	/**
	 * Maps each table name to its Handler class names in file order. A table with no handlers gets
	 * an empty list, so a lookup for a configured table never returns null.
	 */
	private static HashMap<String,ArrayList> handlersMap;
	/**
	 * Shared instance returned by getInstance.
	 */
	private static DataObjectHandler dobj = null;	
	
}
