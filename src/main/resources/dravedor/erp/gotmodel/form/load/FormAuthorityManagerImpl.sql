CREATE TABLE IF NOT EXISTS sys_formauthority (
    menuitemid VARCHAR(100) NOT NULL,
    granteetype VARCHAR(20) NOT NULL,
    granteeid VARCHAR(100) NOT NULL,
    formitem VARCHAR(200) NOT NULL,
    authority VARCHAR(20) NOT NULL,
    PRIMARY KEY (menuitemid, granteetype, granteeid, formitem)
);
