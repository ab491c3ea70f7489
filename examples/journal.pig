-- Loads the sample journal, keeps the events with a status field, and counts all events per host.
%default input 'examples/journal'
events = LOAD '$input' USING com.splunk.journal.pig.JournalLoadFunc('host', 'time_float', 'status', '_raw')
	AS (host:chararray, time:chararray, status:chararray, raw:chararray);
with_status = FILTER events BY status != '';
DUMP with_status;
by_host = GROUP events BY host;
counts = FOREACH by_host GENERATE group AS host, COUNT(events) AS events;
DUMP counts;
