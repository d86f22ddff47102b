-- Stand-in for the Mantis bug tracker's database: only the source-control plugin tables that
-- MantisQueries.revisionMap joins, with the columns it reads, and the read-only user that
-- PatchHandler.connect() logs in as. Load it with: mariadb < stubs/mantis.sql
CREATE DATABASE IF NOT EXISTS mantis;
USE mantis;

CREATE TABLE IF NOT EXISTS mantis_plugin_Source_repository_table (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS mantis_plugin_Source_changeset_table (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    repo_id INT NOT NULL,
    revision VARCHAR(250) NOT NULL,
    branch VARCHAR(250) NOT NULL
);

CREATE TABLE IF NOT EXISTS mantis_plugin_Source_bug_table (
    change_id INT NOT NULL,
    bug_id INT NOT NULL
);

CREATE USER IF NOT EXISTS 'fitpatch'@'127.0.0.1' IDENTIFIED BY 'MANTIS_PASSWORD';
CREATE USER IF NOT EXISTS 'fitpatch'@'localhost' IDENTIFIED BY 'MANTIS_PASSWORD';
GRANT SELECT ON mantis.* TO 'fitpatch'@'127.0.0.1';
GRANT SELECT ON mantis.* TO 'fitpatch'@'localhost';
