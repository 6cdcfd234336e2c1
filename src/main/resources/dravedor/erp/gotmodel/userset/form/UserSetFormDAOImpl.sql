CREATE TABLE IF NOT EXISTS sys_usersetform (
    settype VARCHAR(20) NOT NULL,
    formid VARCHAR(100) NOT NULL,
    datasourceid VARCHAR(100) NOT NULL,
    menuitemid VARCHAR(100) NOT NULL,
    userid VARCHAR(100) NOT NULL,
    setname VARCHAR(200) NOT NULL,
    content TEXT,
    PRIMARY KEY (settype, formid, datasourceid, menuitemid, userid, setname)
);
CREATE TABLE IF NOT EXISTS sys_usersetformdefault (
    settype VARCHAR(20) NOT NULL,
    formid VARCHAR(100) NOT NULL,
    datasourceid VARCHAR(100) NOT NULL,
    menuitemid VARCHAR(100) NOT NULL,
    userid VARCHAR(100) NOT NULL,
    ownerid VARCHAR(100) NOT NULL,
    setname VARCHAR(200) NOT NULL,
    PRIMARY KEY (settype, formid, datasourceid, menuitemid, userid)
);
