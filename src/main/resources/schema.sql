create table if not exists sys_dept (
    dept_id   bigint      not null primary key,
    dept_code varchar(64)
);

create table if not exists sys_user (
    user_id bigint not null primary key,
    dept_id bigint
);
