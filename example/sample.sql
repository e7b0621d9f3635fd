-- Sample rows for the example: systems, a connector, connection types, data models, two data-load
-- resources, two data flows and their streams, logs and traces.
INSERT INTO t_iscx_system VALUES (1, 'erp', 'ERP'), (2, 'wms', 'WMS');
INSERT INTO t_iscx_connector VALUES (11, 'erp_db', 'ERP database');
INSERT INTO t_isc_connection_type VALUES (21, 'mysql', 'MySQL', 'MySQL 5.7 and later'), (22, 'oracle', 'Oracle', 'Oracle 11g and later');

INSERT INTO t_iscx_resource VALUES
 (101, 'sal_order', 'Sales order', 'DataModel.Entity', 1, 'Sales', '{"fields":[{"name":"billno","label":"Bill no"},{"name":"customer","label":"Customer"},{"name":"entry","label":"Lines","fields":[{"name":"material","label":"Material"},{"name":"qty","label":"Qty"},{"name":"lots","label":"Lots","fields":[{"name":"lot","label":"Lot"}]}]}],"operations":[{"operation_number":"save","operation_label":"Save"},{"operation_number":"submit","operation_label":"Submit"},{"operation_number":"audit","operation_label":""}]}'),
 (102, 'stock', 'Stock table', 'DataModel.Table', 2, 'Stock', '{"fields":[{"name":"code","label":"Code"},{"name":"qty","label":""}]}'),
 (103, 'order_query', 'Order query', 'DataModel.Query', 1, 'Sales', '{"fields":[{"name":"start_date","label":"Start date"},{"name":"status","label":"Status"}]}'),
 (104, 'customer', 'Customer', 'DataModel.Entity', NULL, 'Base', '{"fields":[{"name":"number","label":"Number"}],"operations":[{"operation_number":"disable","operation_label":"Disable"}]}'),
 (201, 'load_stock', 'Load stock', 'DataLoad.TableAction', NULL, 'Load', '{"input":{"id":102},"output":{"id":102},"batch_size":100,"data_action":"_INSERT","fields":[{"field_name":"code","is_candidate_key":true}]}'),
 (202, 'load_order', 'Load orders', 'DataLoad.EntityAction', NULL, 'Load', '{"input":{"id":101},"output":{"id":101},"batch_size":1,"operation":"save","operation_options":"","fields":[{"field_name":"billno","is_candidate_key":true},{"field_name":"entry.material","is_candidate_key":true},{"field_name":"entry.qty","is_candidate_key":false}]}'),
 (203, 'load_new', 'New load', 'DataLoad.TableAction', NULL, 'Load', NULL);
INSERT INTO t_iscx_resource_rtm SELECT * FROM t_iscx_resource;

INSERT INTO t_iscx_data_flow_define VALUES
 (301, 401, '{"variables":[{"name":"order","data_model":101},{"name":"stock","data_model":102}],"diagram":{"define":{"nodes":[{"id":1,"title":"Read orders"},{"id":2,"title":"Write stock"},{"id":3,"title":"End"}],"edges":[{"src_node_id":1,"dst_node_id":2},{"src_node_id":2,"dst_node_id":3}]}}}'),
 (302, 402, '{"variables":[{"name":"order","data_model":999}],"diagram":{"define":{"nodes":[{"id":1,"title":"Read"}],"edges":[]}}}');

INSERT INTO t_iscx_datax_stream VALUES
 (501, 'DS-001', 401, 301, '2026-01-01 08:00:00', '2026-01-01 08:00:00', '2026-01-01 08:00:00', NULL, 10, 0, 'R', '{"counter":[{"id":1,"completed":10,"elapsed":25},{"id":2,"completed":7,"failed":2,"ommited":1,"elapsed":0},{"id":3,"leap_over":3}]}'),
 (502, 'DS-002', 401, 301, '2026-01-02 08:00:00', '2026-01-02 08:00:00', '2026-01-02 08:00:00', '2026-01-02 08:01:00', 5, 5, 'F', NULL),
 (503, 'DS-003', 401, 301, '2026-01-03 08:00:00', '2026-01-03 08:00:00', '2026-01-03 08:00:00', '2026-01-03 08:01:00', 5, 0, 'S', NULL),
 (504, 'DS-004', 402, 302, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, NULL, NULL, 0, 0, 'C', NULL),
 (505, 'DS-005', 401, 301, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, NULL, 0, 0, 'R', NULL);

INSERT INTO t_iscx_datax_stream_log VALUES
 (601, 501, 'FiberTask', '{"runtime":{"memory":{"values":{"order":{"billno":"SO-1","customer":"ACME"},"stock":{"code":"M-1","qty":3}}},"properties":{"trans":{"1-2":true,"2-3":false},"nodes":{"1":{"state":"completed","is_start":true},"2":{"state":"failed","error":"timeout"}}}}}', NULL, 2, 'Write stock', 'Write failed', '2026-01-01 08:00:05', 'node-a', 'java.lang.IllegalStateException: timeout'),
 (602, 501, 'StreamTask', NULL, '{"startNodeId":1,"query":103,"connector":11,"params":{"status":"A"}}', 1, 'Read orders', 'Query failed', '2026-01-01 08:00:06', 'node-a', 'java.sql.SQLException: closed'),
 (603, 504, 'BatchTask', NULL, NULL, 1, 'Read', 'Batch failed', '2026-01-04 08:00:00', 'node-b', NULL),
 (604, 504, 'FiberTask', '{"runtime":{"memory":{"values":{"order":{"billno":"SO-9"}}},"properties":{}}}', NULL, 1, 'Read', 'Read failed', '2026-01-04 08:00:01', 'node-b', 'java.lang.NullPointerException');

INSERT INTO t_iscx_datax_stream_trace VALUES
 (701, 501, 'FiberTask', '{"runtime":{"memory":{"values":{"order":{"customer":"ACME","billno":"SO-1"},"stock":{"code":"M-1","qty":3}}},"properties":{"nodes":{"1":{"state":"completed","is_start":true},"2":{"state":"completed","elapsed":4}}}}}', 'Order SO-1', '2026-01-01 08:00:04', 'completed'),
 (702, 501, 'StreamTask', '{"startNodeId":1,"query":103,"connector":11,"params":{"status":"A","start_date":"2026-01-01"},"total":42}', 'Query orders', '2026-01-01 08:00:02', 'completed'),
 (703, 504, 'FiberTask', '{"runtime":{"memory":{"values":{"order":{"billno":"SO-9"}}},"properties":{}}}', 'Order SO-9', '2026-01-04 08:00:01', 'completed'),
 (704, 504, 'BatchTask', NULL, 'Batch of 10', '2026-01-04 08:00:02', 'completed');
