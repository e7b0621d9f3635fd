-- The tables that the plugins read and write. A table names its entity in its comment; a property x
-- is the column fx, and a reference x is the column fx_id, whose comment names the referenced entity.
CREATE TABLE t_iscx_datax_stream (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fdata_flow_id BIGINT, fdata_flow_def BIGINT,
  fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fstart_time TIMESTAMP, fend_time TIMESTAMP, ftotal INT, ffailed INT,
  fstate VARCHAR, fcontext_tag VARCHAR);
COMMENT ON TABLE t_iscx_datax_stream IS 'iscx_data_stream';

CREATE TABLE t_iscx_datax_stream_log (fid BIGINT PRIMARY KEY, fdata_stream_id BIGINT, ftask_type VARCHAR,
  ftask_context_tag VARCHAR, fdata_tag VARCHAR, fnode INT, fnode_title VARCHAR, fdata VARCHAR, ftime TIMESTAMP,
  fhost VARCHAR, ferror_tag VARCHAR);
COMMENT ON TABLE t_iscx_datax_stream_log IS 'iscx_data_stream_log';
COMMENT ON COLUMN t_iscx_datax_stream_log.fdata_stream_id IS 'iscx_data_stream';

CREATE TABLE t_iscx_datax_stream_trace (fid BIGINT PRIMARY KEY, fdata_stream_id BIGINT, ftype VARCHAR,
  fdata_tag VARCHAR, fdata VARCHAR, ftime TIMESTAMP, fstate VARCHAR);
COMMENT ON TABLE t_iscx_datax_stream_trace IS 'iscx_data_stream_trace';
COMMENT ON COLUMN t_iscx_datax_stream_trace.fdata_stream_id IS 'iscx_data_stream';

CREATE TABLE t_iscx_data_flow_define (fid BIGINT PRIMARY KEY, fdata_flow_id BIGINT, fdefine_json_tag VARCHAR);
COMMENT ON TABLE t_iscx_data_flow_define IS 'iscx_data_flow_define';

CREATE TABLE t_iscx_system (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fname VARCHAR);
COMMENT ON TABLE t_iscx_system IS 'iscx_system';

CREATE TABLE t_iscx_connector (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fname VARCHAR);
COMMENT ON TABLE t_iscx_connector IS 'iscx_connector';

CREATE TABLE t_isc_connection_type (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fname VARCHAR, fremark VARCHAR);
COMMENT ON TABLE t_isc_connection_type IS 'isc_connection_type';

CREATE TABLE t_iscx_resource (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fname VARCHAR, ftype VARCHAR,
  fsystem_id BIGINT, fcatalog VARCHAR, fdetails_tag VARCHAR);
COMMENT ON TABLE t_iscx_resource IS 'iscx_resource';
COMMENT ON COLUMN t_iscx_resource.fsystem_id IS 'iscx_system';

CREATE TABLE t_iscx_resource_rtm (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fname VARCHAR, ftype VARCHAR,
  fsystem_id BIGINT, fcatalog VARCHAR, fdetails_tag VARCHAR);
COMMENT ON TABLE t_iscx_resource_rtm IS 'iscx_resource_rtm';
COMMENT ON COLUMN t_iscx_resource_rtm.fsystem_id IS 'iscx_system';

-- The two data-load editor forms. Nothing is stored here: their columns name the forms' fields.
CREATE TABLE t_iscx_res_table_load (fid BIGINT PRIMARY KEY, finput_id BIGINT, foutput_id BIGINT, fbatch_size INT,
  fdata_action VARCHAR);
COMMENT ON TABLE t_iscx_res_table_load IS 'iscx_res_table_load';
COMMENT ON COLUMN t_iscx_res_table_load.finput_id IS 'iscx_resource';
COMMENT ON COLUMN t_iscx_res_table_load.foutput_id IS 'iscx_resource';

CREATE TABLE t_iscx_res_entity_load (fid BIGINT PRIMARY KEY, finput_id BIGINT, foutput_id BIGINT, fbatch_size INT,
  fproxy_user VARCHAR, foperation VARCHAR, foperation_options VARCHAR);
COMMENT ON TABLE t_iscx_res_entity_load IS 'iscx_res_entity_load';
COMMENT ON COLUMN t_iscx_res_entity_load.finput_id IS 'iscx_resource';
COMMENT ON COLUMN t_iscx_res_entity_load.foutput_id IS 'iscx_resource';
