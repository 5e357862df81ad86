-- Tables of USER_AUTH_TYPE=AUTHCENTER, reached through jdbc:mellson:dbpool:tm (conf/dbpool.conf).
-- Flags hold "true"/"false", passwords as Password.encode writes them, times as epoch milliseconds.

CREATE TABLE IF NOT EXISTS account (
	domain varchar(128) NOT NULL,
	username varchar(128) NOT NULL,
	tpassword varchar(255),
	usertype varchar(16),
	enable varchar(16),
	enable_smtp varchar(16),
	enable_pop3 varchar(16),
	enable_imap4 varchar(16),
	enable_webaccess varchar(16),
	enable_localdomain varchar(16),
	enable_sms varchar(16),
	max_mailbox_size int,
	max_mailbox_msgs int,
	modifytime bigint,
	PRIMARY KEY (domain, username)
);

CREATE TABLE IF NOT EXISTS profile (
	domain varchar(128) NOT NULL,
	username varchar(128) NOT NULL,
	first_name varchar(255),
	last_name varchar(255),
	organiztion varchar(255),
	department varchar(255),
	address varchar(255),
	city varchar(255),
	postalcode varchar(255),
	telephone varchar(255),
	mobile varchar(255),
	state_province varchar(255),
	country varchar(255),
	items int,
	PRIMARY KEY (domain, username)
);

CREATE TABLE IF NOT EXISTS signature (
	domain varchar(128) NOT NULL,
	username varchar(128) NOT NULL,
	name varchar(255),
	content blob,
	KEY (domain, username)
);

CREATE TABLE IF NOT EXISTS tgroup (
	domain varchar(128) NOT NULL,
	username varchar(128) NOT NULL,
	realname varchar(255),
	receivecond varchar(255),
	remaincopy varchar(16),
	replacercpt varchar(16),
	users text,
	PRIMARY KEY (domain, username)
);

CREATE TABLE IF NOT EXISTS domains (
	name varchar(128) NOT NULL,
	bdefault varchar(16),
	users int,
	license varchar(255),
	modifytime bigint,
	enablereg varchar(16),
	enable varchar(16),
	enable_smtp varchar(16),
	enable_pop3 varchar(16),
	enable_imap4 varchar(16),
	enable_webaccess varchar(16),
	enable_localdomain varchar(16),
	max_mailbox_size int,
	max_mailbox_msgs int,
	total_mailbox_size int,
	helodomain varchar(255),
	notetime varchar(64),
	noteaddress varchar(255),
	state int,
	notesetdisable varchar(16),
	PRIMARY KEY (name)
);
