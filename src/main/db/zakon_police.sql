-- The law's database, built into assets/zakon_police.db; sample content written for the project.
-- Titles of chapters and articles are the law's; bodies are short texts of our own. The sample holds
-- a few articles only, and the parts and chapter INFO values are set to show each form the app reads
-- (a range "1-4", a single number "5", and "~" for a chapter no longer in force).
-- ARTICLES._ID is the article number (the notes list shows it). Dates are 'yyyy-MM-dd HH:mm:ss'.
-- In-text article links: href="article;1;<article GUID>" (1 = ARTICLE_LINK).
PRAGMA user_version = 15;
BEGIN;

CREATE TABLE REVISION (_ID INTEGER PRIMARY KEY, NAME TEXT, SHORT_NAME TEXT, DATE_CHANGE TEXT, DATE_ENTER TEXT);
CREATE TABLE GLOBAL_PARTS (_ID INTEGER PRIMARY KEY, NAME TEXT, INFO TEXT, DOUBLE_NUM REAL);
CREATE TABLE PARTS (_ID INTEGER PRIMARY KEY, NAME TEXT, INFO TEXT, DOUBLE_NUM REAL, fk_GLOBAL_PARTS_ID INTEGER);
CREATE TABLE CHAPTERS (_ID INTEGER PRIMARY KEY, GUID TEXT, TEXT_NUM TEXT, NAME TEXT, INFO TEXT, DOUBLE_NUM REAL, fk_PARTS_ID INTEGER);
CREATE TABLE ARTICLES (_ID INTEGER PRIMARY KEY, GUID TEXT, NAME TEXT, TEXT_NUM TEXT, REAL_NUM REAL, DATA TEXT, fk_CHAPTERS_ID INTEGER);
CREATE TABLE LINKS (_ID INTEGER PRIMARY KEY, GUID TEXT, NAME TEXT, DOUBLE_NUM REAL, DATA TEXT);
CREATE TABLE DOCUMENTS (_ID INTEGER PRIMARY KEY, GUID TEXT, NAME TEXT, DOUBLE_NUM REAL, DATA TEXT);

INSERT INTO REVISION VALUES (1, 'Федеральный закон от 07.02.2011 № 3-ФЗ «О полиции»', 'ФЗ «О полиции»', '2011-02-07 00:00:00', '2011-03-01 00:00:00');

INSERT INTO GLOBAL_PARTS VALUES (1, 'Текст закона', '1-2', 1);

INSERT INTO PARTS VALUES
    (1, 'Раздел 1. Общие положения и принципы', '1-2', 1, 1),
    (2, 'Раздел 2. Обязанности и права', '3', 2, 1);

INSERT INTO CHAPTERS VALUES
    (1, 'c0000000-0000-4000-8000-000000000001', '1', 'Общие положения', '1-4', 1, 1),
    (2, 'c0000000-0000-4000-8000-000000000002', '2', 'Принципы деятельности полиции', '5', 2, 1),
    (3, 'c0000000-0000-4000-8000-000000000003', '3', 'Обязанности и права полиции', '~', 3, 2);

INSERT INTO ARTICLES VALUES
    (1, 'a0000000-0000-4000-8000-000000000001', 'Статья 1. Назначение полиции', '1', 1,
     '<p><b>Пример текста.</b> Статья говорит, зачем нужна полиция: чтобы защищать людей и их права, беречь порядок и безопасность.</p><p>Полиция служит гражданам.</p>', 1),
    (2, 'a0000000-0000-4000-8000-000000000002', 'Статья 2. Основные направления деятельности полиции', '2', 2,
     '<p><b>Пример текста.</b> Здесь перечислено, чем занята полиция: помощь людям, охрана порядка, розыск, работа с происшествиями.</p><p>Каждое направление полиция ведёт в пределах закона.</p><p>Полиция помогает и тем, кто попал в беду.</p>', 1),
    (3, 'a0000000-0000-4000-8000-000000000003', 'Статья 3. Правовая основа деятельности полиции', '3', 3,
     '<p><b>Пример текста.</b> Статья называет, на каких актах стоит работа полиции: Конституция, договоры, законы и другие акты.</p>', 1),
    (4, 'a0000000-0000-4000-8000-000000000004', 'Статья 4. Полиция в системе федерального органа исполнительной власти в сфере внутренних дел', '4', 4,
     '<p><b>Пример текста.</b> Статья объясняет, частью какой системы является полиция и как она устроена.</p>', 1),
    (5, 'a0000000-0000-4000-8000-000000000005', 'Статья 5. Соблюдение и уважение прав и свобод человека и гражданина', '5', 5,
     '<p><b>Пример текста.</b> Полиция уважает права человека. Полиция не унижает людей и объясняет им их права.</p><p>О том, для чего существует полиция, говорит <a href="article;1;a0000000-0000-4000-8000-000000000001">статья 1</a>.</p>', 2),
    (12, 'a0000000-0000-4000-8000-000000000012', 'Статья 12. Обязанности полиции', '12', 12,
     '<p><b>Пример текста.</b> Статья перечисляет, что полиция обязана делать: принимать заявления, выезжать на место, помогать пострадавшим.</p>', 3);

INSERT INTO LINKS VALUES
    (1, 'e0000000-0000-4000-8000-000000000001', 'Первоначальная редакция', 1,
     '<p><b>Пример записи.</b> Закон подписан 7 февраля 2011 года и вступил в силу 1 марта 2011 года.</p>'),
    (2, 'e0000000-0000-4000-8000-000000000002', 'Пример изменений', 2,
     '<p><b>Пример записи.</b> Здесь описываются изменения, внесённые в текст закона.</p>');

INSERT INTO DOCUMENTS VALUES
    (1, 'd0000000-0000-4000-8000-000000000001', 'Как пользоваться справочником', 1,
     '<p><b>Пример документа.</b> Оглавление открывает главы и статьи, поиск находит слова в тексте.</p>'),
    (2, 'd0000000-0000-4000-8000-000000000002', 'Обращение в полицию', 2,
     '<p><b>Пример документа.</b> Что полиция должна сделать по заявлению, перечисляет <a href="article;1;a0000000-0000-4000-8000-000000000012">статья 12</a>.</p>');

COMMIT;
