-- Mail records for a try with the FileMaker stand-in: the table "mails" serves the jdbc source,
-- "webmails" the http source and "securemails" the https source of the default configuration.
CREATE TABLE IF NOT EXISTS "mails" (
    "id" VARCHAR(20), "from" VARCHAR(200), "namefrom" VARCHAR(200), "replyto" VARCHAR(200),
    "to" VARCHAR(1000), "nameto" VARCHAR(200), "cc" VARCHAR(1000), "bcc" VARCHAR(1000),
    "subject" VARCHAR(200), "body" VARCHAR(10000), "htmlbody" VARCHAR(10000),
    "attachments" VARCHAR(2000), "status" VARCHAR(20));
CREATE TABLE IF NOT EXISTS "webmails" AS SELECT * FROM "mails" WITH NO DATA;
CREATE TABLE IF NOT EXISTS "securemails" AS SELECT * FROM "mails" WITH NO DATA;

INSERT INTO "mails" ("id", "from", "namefrom", "to", "nameto", "subject", "body", "status") VALUES
    ('1', 'orders@shop.example', 'Shop', 'alice@customer.example', 'Alice', 'Your order (jdbc)', 'Sent over JDBC.', '0'),
    ('2', 'orders@shop.example', 'Shop', 'bob@customer.example; carol@customer.example', '', 'Two recipients (jdbc)', 'Sent over JDBC to two addresses.', '0');
INSERT INTO "webmails" ("id", "from", "to", "subject", "body", "htmlbody", "status") VALUES
    ('w1', 'news@shop.example', 'alice@customer.example', 'Newsletter (http)', 'Plain text part.', '<html><body><p>HTML part.</p></body></html>', '0');
INSERT INTO "securemails" ("id", "from", "to", "subject", "body", "status") VALUES
    ('s1', 'billing@shop.example', 'alice@customer.example', 'Invoice (https)', 'Sent over https.', '0');
