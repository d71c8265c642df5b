-- The trueguide tables that the app's SQL reads and writes, with just the columns that it names.
-- Loaded by .ci/run; safe to load again.
create schema if not exists trueguide;

create table if not exists trueguide.thrusertbl (
    usrid serial primary key,
    usrname text,
    mobno text,
    password text
);

create table if not exists trueguide.thrcompanytbl (
    companyid serial primary key,
    companyname text
);

create table if not exists trueguide.thrcentertbl (
    hrcntrid serial primary key,
    center text
);

create table if not exists trueguide.thrunittbl (
    unitid serial primary key,
    unitname text
);

-- status: 1 approved, 0 not yet; shift: 0 day, 1 night; weekoff: 1 yes, 0 no; updt: the shift's date
create table if not exists trueguide.thremployeetbl (
    empid serial primary key,
    usrid integer,
    status integer,
    unitid integer,
    hrcntrid integer,
    companyid integer,
    shift integer,
    weekoff integer,
    updt date
);

-- one row an employee and date; stat: 1 present, 0 absent, -1 leave
create table if not exists trueguide.thremployeeweekoffshifttbl (
    empid integer,
    dt date,
    shift integer,
    weekoff integer,
    stat integer,
    key text unique
);
