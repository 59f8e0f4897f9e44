-- Stand-in for the operator's schedule database (db_fxbus_*.sqlite): the 10 tables
-- HFDatabaseHandler reads, with a small made-up network around the default map centre.
-- server.py builds the served file from this script.
PRAGMA user_version = 0;

CREATE TABLE mSyncUpdates (_idSync INTEGER PRIMARY KEY, syncLocalDate TEXT, syncServerDate TEXT);
CREATE TABLE mBusStop (_idStop INTEGER PRIMARY KEY, codeStop TEXT, nameStop TEXT, latitudeStop REAL, longitudeStop REAL);
CREATE TABLE mMainBusRoute (_idMainRoute INTEGER PRIMARY KEY, numberMainRoute TEXT, nameMainRoute TEXT, companyCode INTEGER, numberOrderMainRoute INTEGER);
CREATE TABLE mBusRoute (_idRoute INTEGER PRIMARY KEY, numberRoute TEXT, nameRoute TEXT, originRoute TEXT, idscvs_semelhante INTEGER, numberOrderRoute INTEGER, colorRoute TEXT);
CREATE TABLE mRouteHasStop (routeIdRoute INTEGER, stopIdStop TEXT, orderStop INTEGER);
CREATE TABLE mSchedule (_idSchedule INTEGER PRIMARY KEY, phaseSchedule INTEGER, rootIdRoot INTEGER);
CREATE TABLE mScheduleHasHours (scheduleIdSchedule INTEGER, hours TEXT);
CREATE TABLE mSeasonsDefinitions (_idSeason INTEGER PRIMARY KEY, nameSD TEXT, startDateSD TEXT, endDateSD TEXT, codeCS INTEGER, codeCD INTEGER,
	monday TEXT, tuesday TEXT, wednesday TEXT, thursday TEXT, friday TEXT, saturday TEXT, sunday TEXT);
CREATE TABLE mScheduleExceptions (_idExceptions INTEGER PRIMARY KEY, ExceptionsDateI TEXT, ExceptionsDateF TEXT, ExceptionsPhase INTEGER);
CREATE TABLE mPVN (nome TEXT, descricao TEXT, categoria INTEGER, concelho TEXT, freguesia TEXT, arruamento TEXT, lote TEXT,
	telefone TEXT, email TEXT, web TEXT, schedule TEXT, pvn_lat REAL, pvn_log REAL);

INSERT INTO mBusStop VALUES
	(1, '1001', 'Largo da Sé', 32.6486, -16.9080),
	(2, '1002', 'Rua das Flores', 32.6494, -16.9069),
	(3, '1003', 'Mercado Velho', 32.6501, -16.9056),
	(4, '1004', 'Praça do Mar', 32.6473, -16.9089),
	(5, '1005', 'Avenida do Mar', 32.6468, -16.9106),
	(6, '1006', 'Rua do Carmo', 32.6497, -16.9094),
	(7, '1007', 'Largo do Pelourinho', 32.6478, -16.9064),
	(8, '1008', 'Hospital Velho', 32.6508, -16.9113),
	(9, '1009', 'Teatro Municipal', 32.6479, -16.9116),
	(10, '1010', 'Jardim Municipal', 32.6490, -16.9104),
	(11, '2001', 'Caminho do Pico', 32.6560, -16.9125),
	(12, '2002', 'Alto da Serra (Igreja)', 32.6635, -16.9160),
	(13, '2003', 'Rua da Levada', 32.6545, -16.9195),
	(14, '2004', 'Quinta Verde', 32.6600, -16.9260),
	(15, '2005', 'Santo Amaro', 32.6525, -16.9310),
	(16, '2006', 'Estrada da Ribeira', 32.6452, -16.8910),
	(17, '2007', 'Caniço de Cima', 32.6405, -16.8705);

INSERT INTO mMainBusRoute VALUES
	(1, '3', 'Praça do Mar - Alto da Serra', 1, 10),
	(2, '7', 'Circular do Centro', 1, 20),
	(3, '12', 'Praça do Mar - Quinta Verde', 1, 30),
	(4, '81', 'Mercado Velho - Santo Amaro', 2, 40),
	(5, '95', 'Avenida do Mar - Caniço de Cima', 2, 50);

-- Route 5 is a variant of route 4 (idscvs_semelhante): route 4's schedule merges both.
INSERT INTO mBusRoute VALUES
	(1, '3', 'Alto da Serra (via Rua das Flores)', 'Praça do Mar', NULL, 10, '#1565C0'),
	(2, '3', 'Praça do Mar', 'Alto da Serra (Igreja)', NULL, 10, '#1565C0'),
	(3, '7', 'Circular do Centro (Sé)', 'Largo da Sé', NULL, 20, '#2E7D32'),
	(4, '12', 'Quinta Verde', 'Praça do Mar', NULL, 30, '#EF6C00'),
	(5, '12', 'Quinta Verde (via Hospital)', 'Praça do Mar (Cais)', 4, 30, '#EF6C00'),
	(6, '81', 'Centro (Mercado)', 'Santo Amaro', NULL, 40, '#8E24AA'),
	(7, '81', 'Santo Amaro', 'Mercado Velho', NULL, 40, '#8E24AA'),
	(8, '95', 'Caniço de Cima', 'Avenida do Mar', NULL, 50, '#C62828');

INSERT INTO mRouteHasStop SELECT r.column1, j.value, j.key + 1 FROM (VALUES
	(1, '[1004,1001,1002,1006,2001,2002]'),
	(2, '[2002,2001,1006,1010,1001,1004]'),
	(3, '[1001,1002,1003,1007,1004,1005,1009,1010,1006]'),
	(4, '[1004,1001,1006,2003,2004]'),
	(5, '[1004,1010,1008,2003,2004]'),
	(6, '[2005,1008,1006,1002,1003]'),
	(7, '[1003,1007,1001,1010,1008,2005]'),
	(8, '[1005,1004,1007,2006,2007]')) r, json_each(r.column2) j ORDER BY r.column1, j.key;

-- Phase = _idSeason. 1 weekdays, 2 Saturdays, 3 Sundays (all dates); 4 only through the exception.
INSERT INTO mSeasonsDefinitions VALUES
	(1, 'Dias úteis', '19000101', '99991231', 1, 1, 'true', 'true', 'true', 'true', 'true', 'false', 'false'),
	(2, 'Sábados', '19000101', '99991231', 1, 2, 'false', 'false', 'false', 'false', 'false', 'true', 'false'),
	(3, 'Domingos', '19000101', '99991231', 1, 3, 'false', 'false', 'false', 'false', 'false', 'false', 'true'),
	(4, 'Natal', '20251224', '20251226', 10, 4, 'false', 'false', 'false', 'false', 'false', 'false', 'false');
INSERT INTO mScheduleExceptions VALUES (1, '20251224', '20251226', 4);

-- One schedule per route and phase (_idSchedule = route * 10 + phase), departures every step
-- minutes from first to last (minutes after the service day's midnight; 1440 and over are the
-- 00:xx-02:xx departures). Route 3 runs every 10 minutes around the clock in every phase.
CREATE TEMP TABLE spec (route, first, last, s1, s2, s3, s4);
INSERT INTO spec VALUES
	(1, 360, 1470, 30, 60, 90, 60),
	(2, 390, 1500, 30, 60, 90, 60),
	(3, 0, 1430, 10, 10, 10, 10),
	(4, 420, 1500, 30, 60, 60, 120),
	(5, 435, 1395, 60, 120, 120, 120),
	(6, 375, 1545, 20, 40, 60, 60),
	(7, 400, 1560, 20, 40, 60, 60),
	(8, 345, 1605, 45, 45, 90, 90);
INSERT INTO mSchedule SELECT route * 10 + p.column1, p.column1, route FROM spec, (VALUES (1), (2), (3), (4)) p;
INSERT INTO mScheduleHasHours WITH RECURSIVE dep(id, t, last, step) AS (
	SELECT _idSchedule, first, last, CASE phaseSchedule WHEN 1 THEN s1 WHEN 2 THEN s2 WHEN 3 THEN s3 ELSE s4 END
		FROM mSchedule JOIN spec ON route = rootIdRoot
	UNION ALL SELECT id, t + step, last, step FROM dep WHERE t + step <= last)
	SELECT id, printf('%02d:%02d', t / 60 % 24, t % 60) FROM dep ORDER BY id, t;
DROP TABLE spec;

-- Categories: 424 operator's shop, 425 ticket machine, 426 payment kiosk, 501 post office.
INSERT INTO mPVN VALUES
	('Loja do Passageiro - Sé', 'Venda de passes e bilhetes', 424, 'Porto Alto', 'Sé', 'Rua das Flores', '12',
		'291 000 100', 'loja.se@autocarros-porto-alto.example', 'www.autocarros-porto-alto.example', 'Seg-Sex 08:00-19:00', 32.6493, -16.9071),
	('Loja do Passageiro - Mercado', 'Venda de passes e bilhetes', 424, 'Porto Alto', 'Santa Maria', 'Rua do Mercado', NULL,
		'291 000 101', 'loja.mercado@autocarros-porto-alto.example', 'www.autocarros-porto-alto.example', 'Seg-Sáb 09:00-18:00', 32.6502, -16.9052),
	('Máquina de Bilhetes - Praça do Mar', 'Bilhetes de bordo e carregamentos', 425, 'Porto Alto', 'Sé', 'Praça do Mar', NULL,
		'291 000 199', 'apoio@autocarros-porto-alto.example', 'www.autocarros-porto-alto.example/maquinas', 'Todos os dias 00:00-24:00', 32.6474, -16.9087),
	('Quiosque da Avenida', 'Pagamentos e carregamentos', 426, 'Porto Alto', 'São Pedro', 'Avenida do Mar', '40',
		'291 000 300', 'quiosque.avenida@pagamentos.example', 'www.pagamentos.example', 'Seg-Dom 07:30-22:00', 32.6467, -16.9101),
	('Estação de Correios da Sé', 'Correios e carregamentos', 501, 'Porto Alto', 'Sé', 'Largo da Sé', '3',
		'291 000 500', 'se@correios.example', 'www.correios.example', 'Seg-Sex 09:00-18:00', 32.6484, -16.9077);
