-- The server's tables, in the column order the code relies on, and the rows it needs to start.
-- Made for H2 in Oracle mode (see README.md): URL settings
-- MODE=Oracle;NON_KEYWORDS=OFFSET;DEFAULT_NULL_ORDERING=HIGH;DEFAULT_ESCAPE=
CREATE TABLE meta (rank NUMBER NOT NULL UNIQUE, tag VARCHAR2(10), text VARCHAR2(4000));
CREATE TABLE concept (cui VARCHAR2(20) NOT NULL UNIQUE, status VARCHAR2(20),
  sources VARCHAR2(4000), types VARCHAR2(1000));
CREATE TABLE conatom (cui VARCHAR2(20), rank NUMBER, lui VARCHAR2(20), atomflag NUMBER,
  source VARCHAR2(100), termgroup VARCHAR2(20), code VARCHAR2(100), name VARCHAR2(4000));
CREATE TABLE conrel (cui VARCHAR2(20), reltag VARCHAR2(10), cui2 VARCHAR2(20), status VARCHAR2(20),
  name VARCHAR2(4000), types VARCHAR2(1000), rela VARCHAR2(100), source VARCHAR2(100));
CREATE TABLE condef (cui VARCHAR2(20), defnum NUMBER, segment NUMBER, def VARCHAR2(4000));
CREATE TABLE context (cui VARCHAR2(20), source VARCHAR2(100), code VARCHAR2(100), cxtnum NUMBER,
  segment NUMBER, context VARCHAR2(4000));
CREATE TABLE subsource (super VARCHAR2(100), depth NUMBER, sub VARCHAR2(100), dist NUMBER);
CREATE TABLE precedence (rank NUMBER, sab VARCHAR2(100), termgroup VARCHAR2(20),
  UNIQUE (sab, termgroup));
CREATE TABLE codetemp (tag VARCHAR2(100) NOT NULL UNIQUE, code VARCHAR2(100));
CREATE TABLE submit (tempcui VARCHAR2(20), name VARCHAR2(4000), source VARCHAR2(100),
  nearest VARCHAR2(20), note VARCHAR2(4000), related VARCHAR2(4000), attrs BLOB,
  userid VARCHAR2(100), result NUMBER(1));
CREATE TABLE edit_log (seq NUMBER, stamp TIMESTAMP, username VARCHAR2(100), method VARCHAR2(100),
  args VARCHAR2(2000));
CREATE TABLE edit_log_return (seq NUMBER, part NUMBER, text VARCHAR2(2000));
CREATE TABLE db_lock (ticket VARCHAR2(100), descript VARCHAR2(4000));
CREATE TABLE merged (oldcui VARCHAR2(20), newcui VARCHAR2(20));
CREATE TABLE users (username VARCHAR2(100), password VARCHAR2(100), permission VARCHAR2(1));
CREATE TABLE inverse (fieldin VARCHAR2(100) NOT NULL UNIQUE, fieldout VARCHAR2(100));
CREATE TABLE cooccur (cui1 VARCHAR2(20), cui2 VARCHAR2(20), sab VARCHAR2(100), cof NUMBER);
CREATE TABLE match2 (cui VARCHAR2(20), lui VARCHAR2(20), cnt NUMBER, normkey VARCHAR2(4000),
  offset NUMBER);
CREATE TABLE match2_freq (cnt NUMBER NOT NULL, prefix VARCHAR2(250) NOT NULL, freq NUMBER NOT NULL);
CREATE TABLE normfreq (name VARCHAR2(1000) NOT NULL UNIQUE, freqcnt NUMBER);
CREATE TABLE wordlist (norm_ndx NUMBER, normword VARCHAR2(1000));
CREATE TABLE normlist (norm_ndx NUMBER, normword VARCHAR2(1000));

INSERT INTO meta VALUES (0, 'VER', 'Thesaurus~1.0~Thesaurus');
INSERT INTO codetemp (tag, code) VALUES ('CUI', 'C0000001');
INSERT INTO codetemp (tag, code) VALUES ('LUI', 'L0000001');
INSERT INTO codetemp (tag, code) VALUES ('TUI', 'T200');
-- A row the code never looks up: it keeps the table from being empty, which would start a rebuild.
INSERT INTO match2_freq VALUES (0, '~', 0);
