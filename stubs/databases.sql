-- Content of the MariaDB server standing in for the Sybase server behind data source TESTK.
DROP DATABASE IF EXISTS KL_SP;
DROP DATABASE IF EXISTS KLG_RKS_BEF;
CREATE DATABASE KL_SP;
CREATE DATABASE KLG_RKS_BEF;

CREATE USER IF NOT EXISTS 'daws'@'localhost' IDENTIFIED BY 'daws';
GRANT ALL ON KL_SP.* TO 'daws'@'localhost';
GRANT ALL ON KLG_RKS_BEF.* TO 'daws'@'localhost';

-- Client companies and where their data lives
CREATE TABLE KL_SP.company (
	comp_nr VARCHAR(10) PRIMARY KEY,
	db_name VARCHAR(30) NOT NULL,
	comp_name VARCHAR(60) NOT NULL,
	app_server VARCHAR(30) NOT NULL,
	active_ind CHAR(1) NOT NULL
);
INSERT INTO KL_SP.company VALUES
	('137', 'KLG_RKS_BEF', 'Kestrel Logistics Group', 'TESTK', 'Y'),
	('245', 'KLG_RKS_BEF', 'Harbor Mills Inc', 'TESTK', 'N');

-- Benefit plan options of each person
CREATE TABLE KLG_RKS_BEF.right_opt (
	comp_nr VARCHAR(10) NOT NULL,
	plan_nr VARCHAR(10) NOT NULL,
	ID VARCHAR(11) NOT NULL,
	spouse_ind CHAR(1) NOT NULL,
	opt_nr INT NOT NULL,
	opt_desc VARCHAR(60) NOT NULL,
	coverage_amt DECIMAL(10,2) NOT NULL
);
INSERT INTO KLG_RKS_BEF.right_opt VALUES
	('137', '98', '911440011', 'N', 1, 'Employee only', 50000.00),
	('137', '98', '911440011', 'N', 2, 'Employee plus children', 75000.00),
	('137', '98', '911440011', 'Y', 3, 'Employee plus spouse', 100000.00);

DELIMITER //
-- The company's database, name and server; status 0 when found
CREATE PROCEDURE KL_SP.duo_get_companyDB(OUT status INT, IN comp_nr VARCHAR(10), INOUT Error_Msg VARCHAR(255))
BEGIN
	IF EXISTS (SELECT 1 FROM KL_SP.company c WHERE c.comp_nr = comp_nr) THEN
		SELECT c.db_name, c.comp_name, c.app_server, c.active_ind FROM KL_SP.company c WHERE c.comp_nr = comp_nr;
		SET status = 0;
	ELSE
		SET status = 1, Error_Msg = CONCAT('Company ', comp_nr, ' not found');
	END IF;
END //

-- The plan options of a person, with or without spouse
CREATE PROCEDURE KLG_RKS_BEF.g_RightOpt(IN comp_nr VARCHAR(10), IN plan_nr VARCHAR(10), IN ID VARCHAR(11), OUT ErrorMessage VARCHAR(255), IN SpouseInd CHAR(1))
BEGIN
	SELECT r.opt_nr, r.opt_desc, r.coverage_amt FROM KLG_RKS_BEF.right_opt r
	WHERE r.comp_nr = comp_nr AND r.plan_nr = plan_nr AND r.ID = ID AND r.spouse_ind = SpouseInd
	ORDER BY r.opt_nr;
	IF FOUND_ROWS() = 0 THEN
		SET ErrorMessage = 'No right options found';
	END IF;
END //
DELIMITER ;
