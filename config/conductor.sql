-- The tables that the conductor reads and writes on MariaDB/MySQL: settings, the key/value pairs
-- that a car's settings_db gives it, and log, the rows of log.database.
CREATE TABLE IF NOT EXISTS settings (
  `key`   VARCHAR(255) NOT NULL PRIMARY KEY,
  `value` TEXT
);

CREATE TABLE IF NOT EXISTS log (
  id       INT AUTO_INCREMENT PRIMARY KEY,
  instance VARCHAR(255),
  time     DATETIME,
  level    VARCHAR(10),
  message  TEXT
);
