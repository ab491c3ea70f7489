/*
 * Deserializes delimited text rows into arrays of typed Java values for Hive. initialize copies
 * journal-prefixed table properties into the Hadoop configuration, then reads the CSV settings and
 * value field names and builds one primitive inspector per column. deserialize splits a row with
 * those settings and converts each field by its column's primitive category. stats counts the raw
 * bytes of converted rows and doubles as the record offset in error messages. initialize must run
 * before deserialize or getObjectInspector.
 */
package com.splunk.journal.hive;

import com.splunk.journal.CsvConfigs;
import com.splunk.journal.hadoop.RecordReaderHelper;
import com.splunk.util.StrUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.AbstractDeserializer;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeStats;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;

public class JournalSerDe extends AbstractDeserializer {

  /**
   * Table property read by StrUtil.parseBoolean; when true, a field that fails conversion becomes
   * null instead of failing the row.
   */
  public static final String LENIENT_PARSING = "com.splunk.journal.hadoop.lenient";

  static Logger logger = Logger.getLogger(JournalSerDe.class);

  ObjectInspector inspector;

  SerDeStats stats = new SerDeStats();

  /**
   * One inspector per output column, in column order: Java primitive inspectors from the DDL
   * types, or all string inspectors as a fallback.
   */
  ArrayList<ObjectInspector> columnOIs;

  Configuration configuration;
  CsvConfigs csvConfigs;

  /**
   * Defaults to false when the property is absent or not a recognised boolean word.
   */
  boolean lenient = false;

  @Override public void initialize(Configuration configuration, Properties properties)
      throws SerDeException {
    this.configuration = configuration;

    // Copy Splunk props from hive config into hadoop config
    for (String name : properties.stringPropertyNames()) {
      // Only names with this prefix are copied; other table properties such as columns and
      // columns.types stay only in the properties.
      if (name.startsWith("com.splunk.journal")) {
        configuration.set(name, properties.getProperty(name));
        if (logger.isDebugEnabled()) {
          logger.debug(
              "Found Splunk property: " + name + " -> " + properties.getProperty(name));
        }
      }
    }

    // Load column names from DDL and name/type mappings from SerDe properties.
    // The number of columns defined in the table DDL may not match the
    // number of columns in the RecordReader, e.g. 'create table t (a int)'
    String[] ddlColNames = properties.getProperty("columns")
        .split(",");
    // Read after the copy above, so CSV settings and value field names given as table properties
    // are used here.
    this.csvConfigs = new CsvConfigs(configuration);
    // Their count, not the DDL, decides whether declared column types can be used.
    String[] serdeColNames = RecordReaderHelper.getValueFieldNames(configuration);
    String[] actualColNames = ddlColNames;
    lenient = StrUtil.parseBoolean(properties.getProperty(LENIENT_PARSING), false);
    if (logger.isDebugEnabled()) {
      logger.debug("Treat unparsable values as null? lenient_parsing=" + lenient);
    }

    // Better be a primitive type (not struct, map or array)
    columnOIs = new ArrayList<>();
    // Declared types are used only when counts match; for example DDL (a int) against three value
    // fields falls through to the warning, and all three columns become strings.
    if (serdeColNames.length == ddlColNames.length) {
      ArrayList<TypeInfo> ddlColTypes =
          TypeInfoUtils.getTypeInfosFromTypeString(properties.getProperty("columns.types"));
      for (TypeInfo typeInfo : ddlColTypes) {
        logger
            .warn("Dealing with typeInfo = " + typeInfo.getTypeName() + " in category "
                + typeInfo.getCategory());
        if (typeInfo instanceof PrimitiveTypeInfo) {
          // Ok
          columnOIs.add(PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(
              ((PrimitiveTypeInfo) typeInfo).getPrimitiveCategory()));
        } else {
          // TODO - support complex types
          logger.warn("Type " + typeInfo.getTypeName()
              + " is not a Java primitive type. Column types will be" + "ignored.");
          // Clearing drops the whole list, so a single non-primitive column turns every column
          // into a string via the fallback below.
          columnOIs.clear();
          break;
        }
      }
    } else {
      logger.warn(
          "Table definition has different number of columns than SerDe properties. "
              + "Column types will be ignored. DDL: " + Arrays.toString(ddlColNames)
              + ", SerDe properties: " + Arrays.toString(serdeColNames));
    }

    // More fallback to strings
    if (columnOIs.isEmpty()) {
      // Fallback: one string inspector per value field, and the column names switch from the DDL
      // to the value field names.
      for (int i = 0; i < serdeColNames.length; i++) {
        columnOIs.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
      }
      actualColNames = serdeColNames;
    }

    // Names and inspectors are paired by position; deserialize returns an Object[] in that same
    // order.
    inspector = ObjectInspectorFactory.getStandardStructObjectInspector(
        Arrays.asList(actualColNames), columnOIs);
  }

  @Override public Object deserialize(Writable writable) throws SerDeException {
    Text text = (Text) writable;

    // Parse CSV line
    String[] textFields = null;
    try {
      // The field count is only a capacity hint, so the row may yield more or fewer fields than
      // there are columns.
      textFields = StrUtil.parseCSVLine(text.toString(), csvConfigs.getNumFields(),
          csvConfigs.getDelimiterChar(), csvConfigs.getQuoteChar(), csvConfigs
              .getEscapeChar());
    } catch (RuntimeException ex) {
      throw new SerDeException("Improperly formatted CSV", ex);
    }

    Object[] typedFields = new Object[textFields.length];
    // Each field index must have an inspector in columnOIs; that lookup happens outside the try
    // below.
    for (int i = 0; i < textFields.length; i++) {
      String raw = textFields[i];
      // The cast holds because only primitive inspectors are ever added.
      PrimitiveObjectInspector.PrimitiveCategory pc =
          ((PrimitiveObjectInspector) columnOIs.get(i)).getPrimitiveCategory();
      try {
        switch (pc) {
          case BOOLEAN:
            // Never throws: any text other than "true", ignoring case, becomes false.
            typedFields[i] = Boolean.valueOf(raw);
            break;
          case BYTE:
            typedFields[i] = Byte.valueOf(raw);
            break;
          case SHORT:
            typedFields[i] = Short.valueOf(raw);
            break;
          case INT:
            typedFields[i] = Integer.valueOf(raw);
            break;
          case LONG:
            typedFields[i] = Long.valueOf(raw);
            break;
          case FLOAT:
            typedFields[i] = Float.valueOf(raw);
            break;
          case DOUBLE:
            typedFields[i] = Double.valueOf(raw);
            break;
          case DATE:
            // Reads epoch seconds and scales them to milliseconds; for example "86400" gives
            // 86400000 ms, one day after the epoch.
            typedFields[i] = new Date(Long.parseLong(raw) * 1000);
            break;
          case TIMESTAMP:
            // Expects the JDBC timestamp format yyyy-[m]m-[d]d hh:mm:ss[.f...]; anything else
            // throws IllegalArgumentException.
            typedFields[i] = Timestamp.valueOf(raw);
            break;
          // TODO - handle decimal, binary, void, unknown, varchar
          default:
            // STRING and every category not listed above keep the raw text.
            typedFields[i] = raw;
        }
      } catch (Exception ex) {
        // The offset is the byte total of earlier rows, because stats is updated only after a row
        // finishes.
        String msg = "Unable to convert data, value=\"" + raw + "\", target_type=\"" + pc
            + "\", column_num=" + i + ", record_offset=" + stats.getRawDataSize();
        logger.error(msg);
        if (!lenient) {
          throw new SerDeException(msg, ex);
        } else {
          // Only the failing field is nulled; the remaining fields are still converted.
          typedFields[i] = null;
        }
      }
    }
    // Reached only when the row did not throw; Text length counts UTF-8 bytes, not characters.
    stats.setRawDataSize(stats.getRawDataSize() + text.getLength());

    return typedFields;
  }

  @Override public ObjectInspector getObjectInspector() throws SerDeException {
    // Built in initialize; null before it runs.
    return inspector;
  }

  @Override public SerDeStats getSerDeStats() {
    return stats;
  }
}
