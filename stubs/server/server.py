#!/usr/bin/env python3
"""Stand-in for the operator's schedule server (database download, sync date, live bus positions
and stop arrivals) and for the places text search, on 127.0.0.1 ports 80 and 443.

server.py [--date "yyyy-MM-dd HH:mm:ss"] [--date-file PATH] [--cert PEM --key PEM] [--pid-file PATH]
"""
import argparse
import datetime
import json
import math
import os
import re
import shutil
import signal
import sqlite3
import ssl
import sys
import tempfile
import threading
import time
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
MINUTES_PER_STOP = 3
# Departures before 04:00 belong to the previous service day, as in TimeManager.
SERVICE_DAY_START = 4
DAYS = ('monday', 'tuesday', 'wednesday', 'thursday', 'friday', 'saturday', 'sunday')

parser = argparse.ArgumentParser()
parser.add_argument('--date', default='2026-01-05 10:00:00')
parser.add_argument('--date-file')
parser.add_argument('--cert')
parser.add_argument('--key')
parser.add_argument('--pid-file')
args = parser.parse_args()

folder = tempfile.mkdtemp()
DB = os.path.join(folder, 'schedule.sqlite')
with open(os.path.join(HERE, 'schedule.sql'), encoding='utf-8') as f:
	sqlite3.connect(DB).executescript(f.read()).connection.close()
with open(DB, 'rb') as f:
	DB_BYTES = f.read()
with open(os.path.join(HERE, 'places.json'), encoding='utf-8') as f:
	PLACES = json.load(f)


def server_date():
	if args.date_file and os.path.exists(args.date_file):
		with open(args.date_file) as f:
			return f.read().strip()
	return args.date


def phase(db, day):
	"""The schedule phase of a date: exception periods first, then seasons by weekday flag."""
	d = day.strftime('%Y%m%d')
	row = db.execute('SELECT ExceptionsPhase FROM mScheduleExceptions WHERE ExceptionsDateI <= ? AND ExceptionsDateF >= ?'
		' ORDER BY rowid', (d, d)).fetchone()
	if row is None:
		row = db.execute('SELECT _idSeason FROM mSeasonsDefinitions WHERE codeCS < 10 AND lower(%s) = \'true\''
			' AND startDateSD <= ? AND endDateSD >= ? ORDER BY rowid' % DAYS[day.weekday()], (d, d)).fetchone()
	return row[0] if row else -1


def departures(db, route, now):
	"""Departure times of the route (merged with its idscvs_semelhante variants) on the service
	days of yesterday and today."""
	result = []
	for day in (now.date() - datetime.timedelta(days=1), now.date()):
		for (hours,) in db.execute('SELECT hours FROM mScheduleHasHours WHERE scheduleIdSchedule IN (SELECT _idSchedule'
				' FROM mSchedule WHERE phaseSchedule = ? AND (rootIdRoot = ? OR rootIdRoot IN'
				' (SELECT _idRoute FROM mBusRoute WHERE idscvs_semelhante = ?)))', (phase(db, day), route, route)):
			h, m = map(int, hours.split(':'))
			result.append(datetime.datetime.combine(day, datetime.time(h, m))
				+ datetime.timedelta(days=1 if h < SERVICE_DAY_START else 0))
	return result


def stops(db, route):
	return [code for (code,) in db.execute('SELECT stopIdStop FROM mRouteHasStop WHERE routeIdRoute = ? ORDER BY orderStop', (route,))]


def minutes(delta):
	return int(delta.total_seconds() // 60)


def bus_positions(route):
	db = sqlite3.connect(DB)
	now = datetime.datetime.now().replace(second=0, microsecond=0)
	total = len(stops(db, route))
	result = sorted(minutes(now - dep) // MINUTES_PER_STOP for dep in departures(db, route, now)
		if 0 <= minutes(now - dep) < total * MINUTES_PER_STOP)
	db.close()
	return result


def stop_schedule(code):
	db = sqlite3.connect(DB)
	now = datetime.datetime.now().replace(second=0, microsecond=0)
	result = []
	for route, number in db.execute('SELECT DISTINCT _idRoute, numberRoute FROM mBusRoute JOIN mRouteHasStop'
			' ON routeIdRoute = _idRoute WHERE stopIdStop = ?', (code,)).fetchall():
		indexes = [i for i, c in enumerate(stops(db, route)) if c == code]
		for dep in departures(db, route, now):
			for i in indexes:
				m = minutes(dep - now) + i * MINUTES_PER_STOP
				if 0 <= m <= 60:
					result.append({'minutes': m, 'route': number})
	db.close()
	return sorted(result, key=lambda item: item['minutes'])


def words(text):
	text = unicodedata.normalize('NFKD', text).encode('ascii', 'ignore').decode().lower()
	return re.findall(r'\w+', text)


def distance(lat1, lng1, lat2, lng2):
	p1, p2 = math.radians(lat1), math.radians(lat2)
	a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
	return 2 * 6371000 * math.asin(math.sqrt(a))


def places(query, location, radius):
	"""Places whose name or address has, for every query word, a word starting with it."""
	wanted = words(query)
	results = []
	for place in PLACES:
		have = words(place['name'] + ' ' + place['formatted_address'])
		if not wanted or not all(any(h.startswith(w) for h in have) for w in wanted):
			continue
		if location and radius:
			lat, lng = map(float, location.split(','))
			if distance(lat, lng, place['lat'], place['lng']) > float(radius):
				continue
		results.append({'name': place['name'], 'formatted_address': place['formatted_address'],
			'geometry': {'location': {'lat': place['lat'], 'lng': place['lng']}}})
	return {'status': 'OK' if results else 'ZERO_RESULTS', 'results': results}


class Handler(BaseHTTPRequestHandler):

	def do_GET(self):
		url = urlparse(self.path)
		query = {k: v[0] for k, v in parse_qs(url.query).items()}
		if url.path == '/mobileAPP/db_fxbus_%s.sqlite' % re.sub(r'\D', '', server_date()):
			self.answer(200, DB_BYTES, 'application/octet-stream')
		elif url.path == '/mobileAPP/syncDate':
			self.answer_json({'date': server_date()})
		elif url.path == '/mobileAPP/busPositions':
			self.answer_json(bus_positions(query.get('route')))
		elif url.path == '/mobileAPP/stopSchedule':
			self.answer_json(stop_schedule(query.get('stop')))
		elif url.path == '/maps/api/place/textsearch/json':
			self.answer_json(places(query.get('query', ''), query.get('location'), query.get('radius')))
		else:
			self.answer(404, b'Not found', 'text/plain')

	def answer_json(self, value):
		self.answer(200, json.dumps(value).encode(), 'application/json; charset=UTF-8')

	def answer(self, code, body, content_type):
		self.send_response(code)
		self.send_header('Content-Type', content_type)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def log_message(self, format, *args):
		pass


def serve(port, context=None):
	server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
	if context:
		server.socket = context.wrap_socket(server.socket, server_side=True)
	threading.Thread(target=server.serve_forever, daemon=True).start()


def stop(*_):
	sys.exit(0)


signal.signal(signal.SIGTERM, stop)
try:
	serve(80)
	if args.cert:
		context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
		context.load_cert_chain(args.cert, args.key)
		serve(443, context)
	if args.pid_file:
		with open(args.pid_file, 'w') as f:
			f.write(str(os.getpid()))
	# Exits with the process that started it (Maven).
	parent = os.getppid()
	while os.getppid() == parent:
		time.sleep(1)
finally:
	shutil.rmtree(folder, ignore_errors=True)
