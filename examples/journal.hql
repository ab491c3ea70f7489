-- A table over the journals of a folder (hivevar journal, an absolute path), one row per event.
DROP TABLE IF EXISTS journal;
CREATE EXTERNAL TABLE journal (event_time bigint, time_float double, index_time bigint,
	sourcetype string, host string, source string, raw string)
ROW FORMAT SERDE 'com.splunk.journal.hive.JournalSerDe'
STORED AS INPUTFORMAT 'com.splunk.journal.hadoop.mapred.JournalInputFormat'
OUTPUTFORMAT 'org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat'
LOCATION '${hivevar:journal}';

SELECT * FROM journal;
SELECT host, count(*) AS events FROM journal WHERE index_time > 1600000000 GROUP BY host;
